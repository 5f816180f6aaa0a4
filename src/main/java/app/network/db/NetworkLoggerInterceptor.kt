/*
 * Intercepts each OkHttp call, copies request and response details into a NetworkEntity and writes
 * it to the monitor database in the background. intercept fills the record in three stages:
 * request metadata and body (GET query parameters as JSON, POST body as text), then the call
 * through chain.proceed, then status, headers, duration and a text or JSON response body. Finished
 * records go to insertRecord, which launches an IO coroutine and returns at once. isPlainText
 * decides what counts as text, and trace lines go to the injected Logger, which discards them by
 * default.
 */
package app.network.db

import com.velnetro.netext.KMMonitorDataBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.HttpHeaders
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject
import java.io.EOFException
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException

/**
 * Logs each HTTP exchange and stores it as a [NetworkEntity].
 */
class NetworkLoggerInterceptor(
    debug: Boolean,
    private val logger: Logger = Logger.getNoOp()
) : Interceptor {
    /**
     * Returns the response from chain.proceed unchanged; logging failures after the call are
     * swallowed, while a failure of the call itself is recorded and rethrown.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val record = NetworkEntity()
        val request = chain.request()
        // The timestamp is taken before the request body is read and before proceed, so duration
        // covers both.
        val requestSendAt = System.currentTimeMillis()
        record.startTime = requestSendAt
        record.method = request.method()
        record.url = request.url().toString()
        record.header = HeaderUtils.headersToJson(request.headers())
        val requestBody = request.body()
        val parameterNames = request.url().queryParameterNames()
        val jsonObject = JSONObject()
        // GET requests carry no body, so their query parameters are stored as a JSON object in
        // requestBody.
        if (request.method() == "GET") {
            try {
                var requestStartMessage = "--> " + request.method() + ' ' + request.url() + ' '
                //量化数据requestBody
                logger.log(requestStartMessage)
                // queryParameterNames is a set, so a repeated key appears once and queryParameter
                // keeps its first value, e.g. ?a=1&a=2 stores {"a":"1"}.
                for (name in parameterNames) {
                    jsonObject.put(name, request.url().queryParameter(name))
                }
                requestStartMessage = "--> $jsonObject"
                logger.log(requestStartMessage)
                val jsonString = jsonObject.toString()
                val filterString = decodeString(jsonString)
                record.requestBody = filterString
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (request.method() == "POST") {
            var requestStartMessage: String
            try {
                requestStartMessage = "--> " + request.method() + ' ' + request.url() + ' '
                logger.log(requestStartMessage)
                val buffer = Buffer()
                // A POST without a body throws here, and the catch below leaves requestBody empty.
                requestBody!!.writeTo(buffer)
                var charset: Charset? = UTF8
                val contentType = requestBody.contentType()
                // Falls back to UTF-8 when there is no Content-Type or it names no charset.
                if (contentType != null) {
                    charset = contentType.charset(UTF8)
                }
                if (isPlainText(buffer)) {
                    val bodyString = buffer.readString(charset!!)
                    val filterString = decodeString(bodyString)
                    record.requestBody = filterString
                    logger.log("-->$filterString")
                } else {
                    // contentLength can be -1 when the length is unknown, and that value then
                    // appears in the message.
                    record.requestBody = " (binary " + requestBody.contentLength() + " -byte body omitted)"
                    logger.log("--> END " + request.method() + " (binary " + requestBody.contentLength() + "-byte body omitted)")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val response: Response
        // On failure the exception text is saved as the response body, the record is stored, and
        // the exception is rethrown so callers see the same error.
        response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            logger.log("<-- HTTP FAILED: $e")
            //量化数据 异常
            record.responseBody = e.toString()
            insertRecord(record)
            throw e
        }
        try {
            val responseReceivedAt = System.currentTimeMillis()
            record.duration = responseReceivedAt - requestSendAt
            logger.log("<-- HTTP duration: " + (responseReceivedAt - requestSendAt))
            val responseBody = response.body()!!
            // -1 when the server gives no length, e.g. a chunked response; the value is stored as
            // is.
            val contentLength = responseBody.contentLength()
            record.responseSize = contentLength
            record.requestCode = response.code()
            var responseInfo = "<-- " + response.code() + ' ' + response.message() + ' ' + response.request().url()
            val headers = response.headers()
            record.responseHeader = HeaderUtils.headersToJson(headers)
            // hasBody is false for HEAD responses and for codes such as 204 or 304 that carry no
            // length.
            if (!HttpHeaders.hasBody(response)) {
                record.responseBody = "empty body"
                logger.log("<-- END HTTP")
            } else if (hasEncodedBody(headers)) {
                record.responseBody = "encoded body omitted"
                logger.log("<-- END HTTP (encoded body omitted)")
            } else {
                val contentType = responseBody.contentType()
                if (contentType?.type() == "text" || contentType?.subtype() == "json") {
                    val source = responseBody.source()
                    // Buffers the whole body in memory without consuming it, so the caller can
                    // still read the full response.
                    source.request(Long.MAX_VALUE)
                    val buffer = source.buffer()
                    var charset: Charset? = UTF8
                    if (contentType != null) {
                        try {
                            charset = contentType.charset(UTF8)
                        } catch (e: UnsupportedCharsetException) {
                            logger.log("")
                            logger.log("Couldn't decode the response body; charset is likely malformed.")
                            logger.log("<-- END HTTP")
                            // The record is stored without a response body.
                            insertRecord(record)
                            return response
                        }
                    }
                    if (!isPlainText(buffer)) {
                        logger.log("")
                        record.responseBody =
                            "(binary  " + buffer.size() + " -byte body omitted)"
                        logger.log("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)")
                        insertRecord(record)
                        return response
                    }
                    // An unknown length (-1) still reads the buffer; only an explicit 0 skips it.
                    if (contentLength != 0L) {
                        logger.log("")
                        // Reading a clone leaves the shared buffer intact for the caller's later
                        // read.
                        val cloneBuffer = buffer.clone()
                        var bodyString = cloneBuffer.readString(charset!!)
                        //量化数据
                        record.responseBody = bodyString
                        responseInfo = "$responseInfo|$bodyString|"
                    }
                    logger.log(responseInfo)
                } else {
                    logger.log("contentType type  ${contentType?.type()} , subtype ${contentType?.subtype()}")
                }
            }
            insertRecord(record)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return response
    }

    /**
     * True for values such as gzip; false when the header is absent or equals identity in any
     * letter case.
     */
    private fun hasEncodedBody(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"]
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    interface Logger {
        fun log(message: String)

        companion object {
            fun getNoOp(): Logger {
                return NOOP
            }

            // Default logger that drops every message.
            val NOOP: Logger = object : Logger {
                override fun log(message: String) { /* no-op */
                }
            }
        }
    }

    companion object {
        private val UTF8 = Charset.forName("UTF-8")

        /**
         * Copies at most the first 64 bytes and checks up to 16 code points; a control character
         * other than whitespace, e.g. NUL, means binary, while tab and newline pass.
         */
        fun isPlainText(buffer: Buffer): Boolean {
            try {
                val prefix = Buffer()
                val byteCount = if (buffer.size() < 64) {
                    buffer.size()
                } else {
                    64L
                }
                buffer.copyTo(prefix, 0, byteCount)
                for (i in 0..15) {
                    if (prefix.exhausted()) {
                        break
                    }
                    val codePoint = prefix.readUtf8CodePoint()
                    if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                        return false
                    }
                }
                return true
            } catch (e: EOFException) {
                return false // Truncated UTF-8 sequence.
            }
        }
    }

    fun decodeString(originStr: String): String {
        return JavaUtils.decodeString(originStr)
    }

    /**
     * Launches the insert on GlobalScope with Dispatchers.IO and does not wait for it; the catch
     * covers only the launch, not errors inside the coroutine.
     */
    fun insertRecord(entity: NetworkEntity) {
        try {
            GlobalScope.launch(Dispatchers.IO) {
                KMMonitorDataBase.getInstance().requestDao().insert(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
