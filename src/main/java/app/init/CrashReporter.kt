/*
 * Sets up Bugly crash reporting from the Application. The app key comes from the buglyKey string
 * resource, while the version and channel are fixed strings. init checks the private initialized
 * flag before calling initBugly.
 */
package app.init

import android.app.Application
import app.process.DeviceInfo
import com.velnetro.yiqibao.R
import com.tencent.bugly.crashreport.CrashReport

object CrashReporter {

    /** 是否已初始化 */
    private var initialized = false

    fun init(context: Application){
        if(initialized){
            return
        }
        initBugly(context)
    }

    private fun initBugly(application: Application) {
        val packageName: String = application.packageName
        val processName:String = "process name :"+ DeviceInfo.getProcessName()
        // 关闭debug
        CrashReport.initCrashReport(application, application.resources.getString(R.string.buglyKey), false)
        // 设置版本号和渠道
        CrashReport.setAppVersion(application, "1.0.2");
        CrashReport.setAppChannel(application, "DefaultChannel");
    }
}
