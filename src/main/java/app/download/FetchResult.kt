package app.download

import app.net.Result

class FetchResult(
    private val success: Boolean,
    private val code: Int,
    private val error: Exception?
) : Result<Payload> {

    /**
     * Stays null until setBody is called, so value and getOutput return null before that, even
     * when success is true.
     */
    private var body: Payload? = null


    override fun getErrorMessage(): String? {
        return error?.message
    }

    override fun getCode(): Int {
        return code
    }

    override fun getOutput(): String? {
        return body?.output
    }

    override fun isSuccess(): Boolean = success

    override fun value(): Payload? {
        return body
    }

    fun setBody(payload: Payload) {
        body = payload
    }

}
