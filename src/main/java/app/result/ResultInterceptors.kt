/*
 * Checks each Result and returns only successful ones, turning any failure into an ApiException
 * that carries the code, message and detail.
 */
package app.result

import app.net.ApiException
import app.net.HttpClient
import app.net.Result

object ResultInterceptors {
    private val interceptor: ((Result<*>) -> Result<*>) = createInterceptor()
    private fun createInterceptor(): (Result<*>) -> Result<*> {
        return ResultCheck
    }

    private object ResultCheck : (Result<*>) -> Result<*> {
        override fun invoke(result: Result<*>): Result<*> {
            if (result.code == 904) {
                // For code 904 the message becomes the new base URL on HttpClient before the
                // throw, and a null message skips that reset.
                result.message?.let { HttpClient.instance.resetBaseUrl(it) }
                throw ApiException(result.code, result.message,detail = result.detail)
            }else if (result.code == 901) {
                throw ApiException(result.code, result.message,detail = result.detail)
            } else if (!result.isSuccess) {
                throw ApiException(result.code, result.message,detail = result.detail)
            }
            return result
        }
    }

    fun getInterceptor(): (Result<*>) -> Result<*> {
        return interceptor
    }
}
