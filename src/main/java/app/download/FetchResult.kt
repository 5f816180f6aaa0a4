/*
 * Outcome of a fetch: the success flag, code and error are fixed at construction, while the
 * Payload body starts as null and is attached later through setBody.
 */
package app.download

import app.net.Result

class FetchResult(
    private val success: Boolean,
    override val code: Int,
    private val error: Exception?
) : Result<Payload> {

    private var body: Payload? = null


    /**
     * Taken from the error, so it is null whenever no exception was passed in.
     */
    override val message: String?
        get() = error?.message

    fun getOutput(): String? {
        return body?.output
    }

    override val isSuccess: Boolean get() = success

    override fun value(): Payload? {
        return body
    }

    fun setBody(payload: Payload) {
        body = payload
    }

}
