/*
 * Turns the OSS SDK completion callback into a (success, message) lambda. On success it logs the
 * upload and calls the lambda with true and an empty message. On failure it checks the client
 * exception (local errors such as network problems) and the service exception separately. It logs
 * each one that is present and passes it to the lambda with false and a message that begins with
 * "code:".
 */
package app.oss

import android.util.Log
import app.logger.LogManager
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult

class OssUploadCallback(
    private val callback: (Boolean, String) -> Unit
) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    override fun onSuccess(
        request: PutObjectRequest?,
        result: PutObjectResult?
    ) {
        result?.let {
            it.eTag
        }

        result?.let {
            it.requestId
        }

        val endMsTime = System.currentTimeMillis()
        LogManager.error("OSSService upload , success   ")
        // 上传成功
        callback(true, "")
    }

    override fun onFailure(
        request: PutObjectRequest?,
        clientException: ClientException?,
        serviceException: ServiceException?
    ) {
        clientException?.let {
            // 本地异常如网络异常等
            it.printStackTrace()
            val info = clientException.toString()
            LogManager.error("code:network error,detail:$info")
            // The message takes the form "code:network error,detail:" followed by the exception's
            // toString text.
            callback(false, "code:network error,detail:$info")
        }

        // The caller gets the error code and the message. The other values go only to Logcat.
        serviceException?.let {
            // 服务异常
            Log.e("ErrorCode", it.errorCode)
            Log.e("RequestId", it.requestId)
            Log.e("HostId", it.hostId)
            Log.e("RawMessage", it.rawMessage)
            val info = it.toString()

            LogManager.error("code:network error,code :" + it.errorCode + " , msg:" + it.message)
            // 上传失败
            callback(false, "code:${it.errorCode},detail:${it.message}")
        }
    }
}
