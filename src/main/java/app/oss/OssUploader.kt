package app.oss

import android.content.Context
import app.logger.LogManager
import e.b.a.a.a.c_2
import e.b.a.a.a.d_2
import e.b.a.a.a.k.b
import e.b.a.a.a.k.e_2
import java.io.File

/**
 * Entry points start an upload and report the outcome only through the (success, message)
 * callback.
 */
object OssUploader {
    fun uploadFile(
        ossClient: c_2,
        bucket: String,
        objectName: String,
        filePath: String,
        callback: (success: Boolean, message: String) -> Unit
    ) {
        val startTime = System.currentTimeMillis()

        // 检查对象名是否为空
        if (objectName == "") {
            // An empty object name fails through the callback before any request is built. The
            // callback runs before the log line.
            callback(false, "ossObj null!!")
            var errorMsgs = "OSSService upload ObjectNull "
            LogManager.error(errorMsgs)
            return
        }

        // 检查文件是否存在
        val file = File(filePath)
        // A missing local file is reported through the callback, and no upload starts.
        if (!file.exists()) {
            callback(false, "local file not found  :$filePath")
            var errorMsgs = "OSSService upload FileNotExist : $filePath"
            LogManager.error(errorMsgs)
            return
        }


        // Every object lands under this fixed prefix, so an objectName of "a.jpg" becomes
        // "mobile-dev/upload/android/a.jpg".
        val AliyunOssPrefixPath = "mobile-dev/upload/android/$objectName"
        var errorMsgs =
            "OSSService doupload  bucket : ${AliyunOssPrefixPath}"
        LogManager.error(errorMsgs)
        // 创建上传请求
        val put = e_2(bucket, AliyunOssPrefixPath, filePath)
        put.c(b.a.YES)

        // 异步上传
        ossClient.a(put,  OssUploadCallback(callback))
    }

    /**
     * Builds a fresh client on each call from the given key pair and uploads path to a fixed
     * bucket. ossObjNameBuilder turns the local path into the object name.
     */
    fun uploadWithCredentials(
        context: android.content.Context,
        accessKeyId: String,
        accessKeySecret: String,
        path: String,
        ossObjNameBuilder: (String) -> String,
        callback: (Boolean, String) -> Unit
    ) {
        val signer = OssSigner(accessKeyId, accessKeySecret)

        val conf = e.b.a.a.a.a()
        conf.p(15 * 1000)
        conf.s(15 * 1000)
        conf.q(5)
        conf.r(2)

        val ossClient = d_2(context, "https://oss-cn-hangzhou.aliyuncs.com", signer, conf)

        val ossObj = ossObjNameBuilder(path)
        var errorMsgs = "OSSService upload , accessKeyId:$accessKeyId,accessKeySecret:***,path :$path,ossObj:$ossObj "
        LogManager.debug(errorMsgs)
        uploadFile(
            ossClient,
            "erp-qd",
            ossObj,
            path,
            callback
        )
    }
}
