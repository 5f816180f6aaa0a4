package app.oss

import android.util.Log
import app.logger.LogManager
import e.b.a.a.a.b
import e.b.a.a.a.g.a
import e.b.a.a.a.k.e_2
import e.b.a.a.a.k.f_2

/**
 * Adapts upload results to a (success, message) callback. Success always reports an empty message.
 */
class OssUploadCallback(
    private val callback: (Boolean, String) -> Unit
) : a<e_2, f_2> {
    override fun b(
        request: e_2?,
        result: f_2?
    ) {
        result?.let {
            it.i()
        }

        result?.let {
            it.b()
        }

        val endMsTime = System.currentTimeMillis()
        var errorMsgs = "OSSService upload , success   "
        LogManager.error(errorMsgs)
        // 上传成功
        callback(true, "")
    }

    /**
     * Client and service exceptions are handled separately when non-null. The callback fires twice
     * if both are set and not at all if neither is.
     */
    override fun a(
        request: e_2?,
        clientException: b?,
        serviceException: e.b.a.a.a.f_2?
    ) {
        clientException?.let {
            // 本地异常如网络异常等
            it.printStackTrace()
            val info = clientException.toString()
            var errorMsgs = "code:network error,detail:$info"
            LogManager.error(errorMsgs)
            // Every client-side exception produces a message starting with "code:network error".
            callback(false, "code:network error,detail:$info")
        }

        // The caller gets the code from a() and the message. The other values go only to Logcat.
        serviceException?.let {
            // 服务异常
            Log.e("ErrorCode", it.a())
            Log.e("RequestId", it.d())
            Log.e("HostId", it.b())
            Log.e("RawMessage", it.c())
            val info = it.toString()

            var errorMsgs = "code:network error,code :" + it.a() + " , msg:" + it.message
            LogManager.error(errorMsgs)
            // 上传失败
            callback(false, "code:${it.a()},detail:${it.message}")
        }
    }
}
