/*
 * Holds a decoded API reply, where success means code equals 1, so the initial -1 counts as a
 * failure until a code is set.
 */
package app.result

import app.net.Result

class ApiResult<T>: Result<T> {
    override var code: Int = -1
    override var message: String? = null
    override var detail: String? = null
    override val isSuccess: Boolean get() = code == 1
    override fun value(): T? {
        return value
    }
    var value: T? = null
    override fun toString(): String {
        return "result:$code,message :$message,value:${value}"
    }
}
