/*
 * Entry screen that gates the app on privacy-policy consent, starts crash reporting, and then
 * opens the main web page in ZalmeRexActivity. On Android below 6.0 without a loadable X5 kernel,
 * it instead keeps the user here while the kernel downloads. checkPrivacyPolicy leads to
 * checkX5AndLaunch, which either builds the URL through openWebPage and transformUri and finishes,
 * or reveals the download layout and runs startX5Download. The download path holds a screen-bright
 * wake lock and a TbsListener that updates the progress views; onDestroy releases the lock and
 * clears the listener. The cancel, restart and reset-dialog buttons all end the process with
 * System.exit(0).
 */
package com.velnetro.erp

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.init.CrashReporter
import app.fullscreen.PreInitListener
import app.fullscreen.PrivacyPolicyManager
import app.logger.LogManager
import app.prefs.PreferenceStore
import com.velnetro.yiqibao.R
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsDownloader
import com.tencent.smtt.sdk.TbsListener

/**
 * 应用启动页 检测 TBS X5内核是否可用 低版本系统需要时进行下载并显示进度;否则启动到应用主页
 */
class StartUpActivity : AppCompatActivity() {

    private val downloadProgressBarLazy = lazy { findViewById<ProgressBar>(R.id.pb_download_x5) }
    private val downloadProgressBar by downloadProgressBarLazy

    private val statusTextLazy = lazy { findViewById<TextView>(R.id.tv_status_x5) }
    private val statusText by statusTextLazy

    private val restartButtonLazy =
        lazy { findViewById<Button>(R.id.btn_restart_x5) }
    private val restartButton by restartButtonLazy

    private val cancelButtonLazy =
        lazy { findViewById<Button>(R.id.btn_cancel_x5) }
    private val cancelButton by cancelButtonLazy

    private val resetButtonLazy =
        lazy { findViewById<Button>(R.id.btn_reset) }

    private val resetButton by resetButtonLazy

    /**
     * The lock is created on first use. It is acquired only when a download starts and stays held
     * without a timeout until onDestroy releases it.
     */
    private val wakeLockLazy =
        lazy { (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.app.reader:PlayerService") }

    private val wakeLock by wakeLockLazy


    /**
     * 检查隐私政策授权
     */
    private fun checkPrivacyPolicy() {

        val onlineUrl = resources.getString(R.string.privacy_policy_url)
        // A privacy_policy_url of exactly "blank" skips the consent dialog and launches directly.
        if (onlineUrl != "blank") {

            // Status 0 shows the consent dialog and STATUS_ACCEPT proceeds straight away; any
            // other status value matches no branch and launches nothing.
            when (PrivacyPolicyManager.getAcceptStatus(this)) {
                0 -> {
                    PrivacyPolicyManager.show(this) { dialog, which ->
                        when (which) {
                            3 -> { //查看协议
                                SimpleWebActivity.start(this, onlineUrl, "隐私政策与用户协议")
                            }
                            2 -> { //拒绝并退出
                                dialog.dismiss()
                                finish()
                                Process.killProcess(Process.myPid())
                            }
                            1 -> { //同意协议
                                dialog.dismiss()
                                // Acceptance is stored first, and only then do crash reporting and
                                // the launch start.
                                PrivacyPolicyManager.markAccepted()


                                //init crash report
                                CrashReporter.init(application)

                                checkX5AndLaunch()
                            }
                        }
                    }
                }
                PrivacyPolicyManager.STATUS_ACCEPT -> {

                    //init crash report
                    CrashReporter.init(application)

                    //启动
                    checkX5AndLaunch()
                }
            }

        } else {

            //init crash report
            CrashReporter.init(application)

            //启动
            checkX5AndLaunch()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is started into an existing task rather than as its root, it closes
        // immediately without running the startup flow.
        if (!isTaskRoot) {
            finish()
            return
        }

        setContentView(R.layout.activity_start_up)
        val statusBarColor = resources.getColor(R.color.global_background)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = getWindow()
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(android.R.color.background_dark)
        }
        //设置状态栏字体颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later, the status bar colour becomes global_background. The
            // second systemUiVisibility assignment replaces the first, adding layout-fullscreen to
            // the light status bar flag.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = statusBarColor
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // QbSdk.reset clears the X5 state, then a non-cancelable dialog appears whose only button
        // exits the process.
        resetButton.setOnClickListener {
            QbSdk.reset(application)
            AlertDialog.Builder(this)
                .setMessage("已重置,点击重启App")
                .setPositiveButton("重置", ResetDialogOkListener())
                .setCancelable(false).show()
        }
        LogManager.debug("can load x5 :  ${QbSdk.canLoadX5(this)}")
        cancelButton?.setOnClickListener(CancelExitListener)

        restartButton?.setOnClickListener(RestartExitListener)
        checkPrivacyPolicy()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The lock is released only if a download acquired it. The listener is cleared so download
        // callbacks no longer reach this activity's views.
        if (wakeLock.isHeld) {
            wakeLock.release()

            LogManager
                .debug("StartUpActivity wakeLock 解除")

        }
        QbSdk.setTbsListener(null)
    }

    /**
     * 禁用返回键
     */
    override fun onBackPressed() {}


    private fun startX5Download() {
        QbSdk.setTbsListener(object : TbsListener {
            override fun onDownloadFinish(stage: Int) {
                LogManager.debug("onDownloadFinish:$stage")
                // Listener updates are posted to the status view so they run on the main thread. A
                // finished download with any non-success stage leaves the text unchanged.
                statusText?.post {
                    if (stage == TbsListener.ErrorCode.DOWNLOAD_SUCCESS) {
                        statusText?.text = "下载完成，安装中"
                    }
                }
            }

            override fun onDownloadProgress(progress: Int) {
                LogManager.debug("onDownloadProgress:$progress")
                var newProgress = progress
                // Reported progress above 100 is clamped, e.g. 104 shows as 100%.
                if (newProgress > 100) {
                    newProgress = 100
                }
                statusText.post {
                    statusText.text = "下载中：$newProgress%"
                    downloadProgressBar?.progress = newProgress
                }
            }

            override fun onInstallFinish(stage: Int) {
                LogManager.debug("onInstallFinish:$stage")
                statusText.post {
                    // Only a successful install enables the restart button, whose listener exits
                    // the process.
                    if (stage == TbsListener.ErrorCode.DOWNLOAD_INSTALL_SUCCESS) {
                        statusText.text = "安装完成"
                        restartButton?.isEnabled=true
                    }
                }
            }
        })
        // The isHeld check keeps a repeated download start from stacking acquisitions on the
        // reference-counted lock.
        if (!wakeLock.isHeld) {
            wakeLock.acquire()
            LogManager
                .debug("StartUpActivity 开始下载 保持wakeLock唤醒")

        }

        //参数application
        QbSdk.initX5Environment(application, PreInitListener())

        //下载
        TbsDownloader.startDownload(applicationContext)
    }

    private fun openWebPage() {
        // URL precedence from lowest to highest: release_url, then test_url when default_url is 1,
        // then a non-empty main_url from PreferenceStore. Query parameters from the app_link
        // intent extra are merged last.
        var webUrl = resources.getString(R.string.release_url)

        //线上测试地址
        if (resources.getInteger(R.integer.default_url) == 1) {
            webUrl = resources.getString(R.string.test_url)
        }
        val url = PreferenceStore.getString("main_url", null)
        if (url != null && url.isNotEmpty()) {
            LogManager.info("从storage 读取main url :$url")
            webUrl = url
        }

        val appLink = intent.getStringExtra("app_link")
        webUrl = transformUri(webUrl, appLink)
        LogManager.debug("StartUpActivity newUri :${webUrl}")
        ZalmeRexActivity.start(this@StartUpActivity, webUrl, true, false, appLink)
    }

    private fun transformUri(original: String, appLink: String?): String {
        // Each query parameter name in the app link is appended to the original URL, which keeps
        // its own query. For example, a base with ?p=1 and a link with ?a=2&b=3 becomes
        // ?p=1&a=2&b=3. For a repeated name, getQueryParameter yields only the first value.
        val newUri = if (appLink != null) {
            try {
                val from = Uri.parse(appLink)
                LogManager
                    .debug("StartUpActivity appLink :$appLink,query:${from.query} , fragment:${from.fragment}")
                val to = Uri.parse(original)
                val builder = to.buildUpon()
                val queryParameterNames = from.queryParameterNames
                queryParameterNames.forEach {
                    builder.appendQueryParameter(it, from.getQueryParameter(it))
                }
                builder.build().toString()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        LogManager
            .debug("StartUpActivity transformUriFromBrowser from :$original,to:$newUri")
        return newUri ?: original
    }

    private fun checkX5AndLaunch() {
        // A loadable kernel is pre-initialised and the page opens. Below Android 6.0 without it,
        // the download layout is shown and this activity stays open. Otherwise the environment is
        // initialised and the page opens anyway.
        if (QbSdk.canLoadX5(application)) {
            QbSdk.preInit(applicationContext, PreInitListener())
            LogManager.debug("can load x5 ")
            openWebPage()
            finish()
        } else if (isLegacyAndroid()) {
            LogManager.debug("app must install x5 core")
            val downloadLayout = findViewById<View>(R.id.layout_download_x5)
            downloadLayout.visibility = View.VISIBLE
            startX5Download()
        } else {
            QbSdk.initX5Environment(applicationContext, PreInitListener())
            openWebPage()
            finish()
            LogManager
                .debug("os version >=6.0 , not must x5 webview")
        }
    }

    private fun isLegacyAndroid(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
    }
    /**
     * Both exit listeners are stateless singletons that terminate the whole process rather than
     * finishing the activity.
     */
    object CancelExitListener : View.OnClickListener {
        override fun onClick(view: View?) {
            System.exit(0)
        }
    }

    object RestartExitListener : View.OnClickListener {
        override fun onClick(view: View?) {
            System.exit(0)
        }
    }

    class ResetDialogOkListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            System.exit(0)
        }
    }

}
