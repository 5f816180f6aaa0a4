/*
 * Uploads a local file to OSS using a client built from a key pair supplied by the caller.
 * uploadWithCredentials creates an OssSigner and a client configuration, builds the object name
 * from the path with the caller's builder, and calls uploadFile with a fixed bucket. uploadFile
 * calls the callback with false right away if the object name is empty or the file is missing.
 * Otherwise it adds a fixed directory prefix to the name, turns on CRC64 checking and starts an
 * asynchronous put, whose result reaches the callback through OssUploadCallback.
 */
package app.oss

import android.content.Context
import app.logger.LogManager
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import java.io.File

object OssUploader {
    fun uploadFile(
        ossClient: OSS,
        bucket: String,
        objectName: String,
        filePath: String,
        callback: (success: Boolean, message: String) -> Unit
    ) {
        val startTime = System.currentTimeMillis()

        // 检查对象名是否为空
        if (objectName == "") {
            // On this path the callback runs on the caller's thread, before the method returns,
            // and no request is sent.
            callback(false, "ossObj null!!")
            LogManager.error("OSSService upload ObjectNull ")
            return
        }

        // 检查文件是否存在
        val file = File(filePath)
        if (!file.exists()) {
            callback(false, "local file not found  :$filePath")
            LogManager.error("OSSService upload FileNotExist : $filePath")
            return
        }


        // For example, objectName "logs/a.zip" becomes the key
        // "mobile-dev/upload/android/logs/a.zip".
        val objectKey = "mobile-dev/upload/android/$objectName"
        LogManager.error("OSSService doupload  bucket : ${objectKey}")
        // 创建上传请求
        val put = PutObjectRequest(bucket, objectKey, filePath)
        // This asks the SDK to check the upload with a CRC64 checksum of the file.
        put.setCRC64(OSSRequest.CRC64Config.YES)

        // 异步上传
        ossClient.asyncPutObject(put,  OssUploadCallback(callback))
    }

    fun uploadWithCredentials(
        context: android.content.Context,
        accessKeyId: String,
        accessKeySecret: String,
        path: String,
        ossObjNameBuilder: (String) -> String,
        callback: (Boolean, String) -> Unit
    ) {
        val signer = OssSigner(accessKeyId, accessKeySecret)

        val conf = ClientConfiguration()
        // 15 * 1000 = 15000 ms, so both the connect timeout and the socket timeout are 15 seconds.
        // At most 5 requests run at once, and each failed request is retried up to 2 times.
        conf.setConnectionTimeout(15 * 1000)
        conf.setSocketTimeout(15 * 1000)
        conf.setMaxConcurrentRequest(5)
        conf.setMaxErrorRetry(2)

        // the system property app.oss.endpoint (nothing in the app sets it) points the upload at another server
        val ossClient = OSSClient(context, System.getProperty("app.oss.endpoint") ?: "https://oss-cn-hangzhou.aliyuncs.com", signer, conf)

        // The builder gets the full local path, and uploadFile rejects the result if it is an
        // empty string.
        val ossObj = ossObjNameBuilder(path)
        LogManager.debug("OSSService upload , accessKeyId:$accessKeyId,accessKeySecret:***,path :$path,ossObj:$ossObj ")
        uploadFile(
            ossClient,
            "erp-qd",
            ossObj,
            path,
            callback
        )
    }
}
