/*
 * Registers an "upload_log" bridge handler that takes user, company and storage credentials from a
 * JS message, finds the app's log file and uploads it with OssUploader on a new thread. The remote
 * object name is built from the company id, the user id, the current time in milliseconds and the
 * local file name. The JS side gets one reply, taken from the upload result, or an error if the
 * upload call itself throws.
 */
package com.velnetro.aliyun

import app.logger.LogManager
import app.logger.xlog.LogFileResolver
import app.oss.OssUploader
import zalmerex.core.JsCallback
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import util.json.toJsonObject
import org.json.JSONObject
import java.io.File
import kotlin.concurrent.thread

class AliyunPlugin : Plugin() {

    override fun onPluginInit() {
        super.onPluginInit()

        core.registerPlugin("upload_log", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                // the access key secret is kept out of the log
                LogManager.debug("AliyunPlugin.upload_log :${JSONObject(json.toString()).apply { remove("accessKeySecret") }} .")
                // getString throws JSONException if any of these four fields is missing; that
                // happens before the thread starts, so the exception leaves handleMessage and no
                // jsCallBack reply is sent.
                val userId: String = json.getString("userId")
                val companyId: String = json.getString("companyId")
                val accessKeyId: String = json.getString("accessKeyId")
                val accessKeySecret: String = json.getString("accessKeySecret")
                var logFile = LogFileResolver.resolveLogFile(app.context) ?: ""
                // The upload runs on its own thread, so handleMessage returns before any result is
                // sent back.
                thread {
                    try {
                        OssUploader.uploadWithCredentials(
                            app.activity.getApplicationContext(),
                            accessKeyId,
                            accessKeySecret,
                            logFile,
                            { filePath ->
                                val file = File(filePath)
                                // For example, companyId "c1", userId "u7", time 123456 and a
                                // local file "app.log" give the object name
                                // "c1_u7_123456_app.log".
                                companyId + "_" + userId + "_" + System.currentTimeMillis() + "_" + file.getName()
                            }) { success, msg ->
                            LogManager.debug("AliyunPlugin.upload result:$success,msg:$msg")
                            if (success) {
                                jsCallBack.successJson(
                                    toJsonObject("code" to 0, "msg" to "上传成功")
                                )
                            } else {
                                jsCallBack.error("上传失败:$msg")
                            }
                        }
                    } catch (e: Exception) {
                        // This catch covers only exceptions thrown on this thread while
                        // uploadWithCredentials is being called, and it reports them as an upload
                        // failure.
                        e.printStackTrace()
                        jsCallBack.error("上传失败:$e")
                    }
                }
            }
        })
    }
}
