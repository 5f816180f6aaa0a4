/*
 * Checks and guides text-to-speech setup. It tracks three things and shows each as text, colour
 * and check-box state: whether the package in XUN_FEI_PKG is installed, whether a TextToSpeech
 * instance initialised, and whether that package is the default engine. checkXunfeiInstalled runs
 * on creation and on every resume. A TextToSpeech is built on creation and again on every start,
 * and its OnInitListener sets ttsReady and calls updateEngineStatus. Other buttons open the
 * download dialog, launch the engine app, open the system TTS settings, and create a TtsEngine
 * that plays a test phrase.
 */
package com.velnetro.erp.setting

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.velnetro.stockout.config.download.DownloadProgressDialog
import com.velnetro.tts.TtsEngine
import com.velnetro.yiqibao.R
import app.logger.LogManager

class TTSModule(
    activity: AppCompatActivity
) : IModule(activity, "tts") {

    /**
     * Replaced by each initTts call; onModuleDestroy shuts down whichever instance is current at
     * that point.
     */
    var tts: TextToSpeech? = null
    /**
     * Written only in the OnInitListener callbacks; updateEngineStatus reads the default engine
     * only while it is true.
     */
    var ttsReady = false
    override fun onModuleCreate() {
        LogManager.debug("TTSUIDelegate onCreate")

        //讯飞语音引擎检测
        checkXunfeiInstalled()
        val downBtn = findView<View>(R.id.btn_download_xunfei)
        downBtn.setOnClickListener {
            downloadXunfei(it)
        }

        val openXunfeiBtn = findView<View>(R.id.btn_open_xunfei)
        openXunfeiBtn.setOnClickListener {
            openXunfei(it)
        }
        findView<View>(R.id.btn_set_speed).setOnClickListener {
            openSpeechSettings(it)
        }

        // Initialisation is asynchronous: onInit fires later, and only then are ttsReady and the
        // status views updated.
        tts = TextToSpeech(activity,
                object : TextToSpeech.OnInitListener {
                    override fun onInit(status: Int) {
                        LogManager.debug("TTSUIDelegate onInit status:${status} ")
                        // Any status other than SUCCESS leaves ttsReady false, but only ERROR
                        // takes the error path; any other value reaches updateEngineStatus with an
                        // empty engine name.
                        ttsReady = (status == TextToSpeech.SUCCESS)
                        if (status == TextToSpeech.ERROR) {
                            reportInitError("初始化错误 status:${status}")
                        } else {
                            // A rate of 0.5 is half the normal speed, and it is applied only to
                            // this first instance; instances built by initTts keep the default
                            // rate.
                            val setSpeechRate = tts?.setSpeechRate(0.5f)
                            LogManager.debug("TTSUIDelegate setSpeechRate result:$setSpeechRate")
                            updateEngineStatus()
                        }
                    }
                })

        findView<View>(R.id.btn_init_tts).setOnClickListener {
            initEngine(it)
        }

        findView<View>(R.id.btn_play_text).setOnClickListener {
            playTestText(it)
        }
    }

    /**
     * Created by initEngine and kept for the module's life; playTestText can speak only once it is
     * non-null.
     */
    private var ttsEngine: TtsEngine? = null

    fun initEngine(v: View) {
        // The null check means repeated taps create the engine only once; its callbacks only log
        // the outcome.
        if (ttsEngine == null) {
            ttsEngine = TtsEngine(activity, object : TtsEngine.InitCallback {
                override fun onSuccess(engine: String?) {
                    LogManager.debug("TTSUIDelegate TtsEngine InitCallback onSuccess:$engine")
                }

                override fun onFailed(code: Int, msg: String?) {
                    LogManager.debug("TTSUIDelegate TtsEngine InitCallback onFailed:$code , $msg")
                }
            })
        }
    }

    fun playTestText(v: View) {
        ttsEngine?.let {
            // When ttsEngine is null the let block is skipped and the toast asks the user to
            // initialise first.
            it.play("语音播报测试")
        } ?: Toast.makeText(activity, "请先初始化", Toast.LENGTH_SHORT).show()
    }

    override fun onModuleDestroy() {
        tts?.shutdown()
        LogManager.debug("TTSUIDelegate onDestroy")
    }

    private var downloadDialog: DownloadProgressDialog? = null

    // IModule is a LifecycleEventObserver, so the lifecycle does not call the @OnLifecycleEvent
    // methods below by itself; their events are passed on here.
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        super.onStateChanged(source, event)
        when (event) {
            Lifecycle.Event.ON_START -> onStart()
            Lifecycle.Event.ON_RESUME -> onResume()
            else -> {
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        LogManager.debug("TTSUIDelegate onResume")
        // Checking again on resume updates the status after the user returns from installing the
        // package.
        checkXunfeiInstalled()

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        LogManager.debug("TTSUIDelegate onStart")

        // A new TextToSpeech on each start means the status shows any default-engine change made
        // in system settings meanwhile.
        initTts()

    }

    private fun initTts() {
        tts = TextToSpeech(activity,
                object : TextToSpeech.OnInitListener {
                    override fun onInit(status: Int) {
                        LogManager.debug("TTSUIDelegate onInit status:${status} ")
                        ttsReady = (status == TextToSpeech.SUCCESS)
                        if (status == TextToSpeech.ERROR) {
                            reportInitError("初始化错误 status:${status}")
                        } else {
                            updateEngineStatus()
                        }
                    }
                })
    }

    /**
     * errorMsg replaces the not-set text and is ignored when the default engine already matches.
     * For example, if init succeeded with default engine P, the text shows not set with P and the
     * check box is hidden. If init failed, ttsReady is false, the engine name is empty, and
     * errorMsg is shown instead.
     */
    private fun updateEngineStatus(errorMsg: String? = null) {
        val defaultEngine = if (ttsReady) {
            tts?.defaultEngine ?: ""
        } else ""
        LogManager.debug("TTSUIDelegate tts  defaultEngine:${defaultEngine}")
        val goBtn = findView<TextView>(R.id.btn_go_tts_setting)
        val engineBox = findView<CheckBox>(R.id.cb_tts_engine_status)
        // The settings button is made visible and its listener rebound on every call, so repeated
        // updates only replace the listener.
        goBtn.visibility = View.VISIBLE
        goBtn.setOnClickListener {
            openTtsSettings(it)
        }
        val settingTv = findView<TextView>(R.id.error_tts_setting)
        if (defaultEngine == XUN_FEI_PKG) {
            settingTv.visibility = View.VISIBLE
            settingTv.text = "已设置完成"
            settingTv.setTextColor(Color.parseColor("#57be6a"))
            engineBox.isChecked = true
            engineBox.visibility = View.VISIBLE
        } else {
            settingTv.visibility = View.VISIBLE
            settingTv.text = errorMsg ?: "还没设置(当前：$defaultEngine)"
            engineBox.visibility = View.GONE
        }
    }

    private fun reportInitError(msg: String?) {
        updateEngineStatus(msg)
    }

    private fun openTtsSettings(v: View) {
        val intent = Intent()
        // Targets the system TTS settings screen; openSpeechSettings builds the same intent.
        intent.action = "com.android.settings.TTS_SETTINGS"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
    }

    private fun downloadXunfei(v: View) {
        // The dialog is kept in downloadDialog so checkXunfeiInstalled can dismiss it once the
        // package shows up.
        downloadDialog = DownloadProgressDialog.newInstance(
                "下载讯飞语记",
                "https://cdn.example/mobile-dev/download/VoiceNote_1322.apk",
                false
        )
        downloadDialog?.apply {
            show(this@TTSModule.activity.supportFragmentManager, "DownloadProgressDialog")
        }
    }

    private fun openXunfei(v: View) {
        try {
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher activity, and the toast covers that case.
            val intent = activity.packageManager.getLaunchIntentForPackage(XUN_FEI_PKG)
            if (intent == null) {
                Toast.makeText(activity, "请确认已经安装语音引擎", Toast.LENGTH_LONG).show()
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openSpeechSettings(v: View) {
        val intent = Intent()
        intent.action = "com.android.settings.TTS_SETTINGS"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
    }

    private fun checkXunfeiInstalled() {
        // Lists every installed package and searches by name; the permission data requested by
        // GET_PERMISSIONS is not read here.
        val packages = activity.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        val installed = packages.find { it.packageName == XUN_FEI_PKG } != null
        LogManager.debug("TTSUIDelegate checkXunfeiApk installed :${installed}")
        val settingTv = findView<TextView>(R.id.error_xunfei)
        val downloadBtn = findView<View>(R.id.btn_download_xunfei)
        val installBox = findView<CheckBox>(R.id.cb_xunfei_install_status)
        if (installed) {
            // Closes a download dialog that is still open once the install is detected, typically
            // on resume.
            downloadDialog?.dismiss()
            downloadBtn.visibility = View.GONE
            settingTv.visibility = View.VISIBLE
            settingTv.text = "已安装"
            installBox.visibility = View.VISIBLE
            installBox.isChecked = true
            settingTv.setTextColor(Color.parseColor("#57be6a"))
        } else {
            downloadBtn.visibility = View.VISIBLE
            settingTv.visibility = View.VISIBLE
            settingTv.text = "还没安装"
            installBox.isChecked = false
            installBox.visibility = View.GONE
            settingTv.setTextColor(activity.resources.getColor(android.R.color.holo_red_dark))
        }
        "packages size:" + packages.size
    }

    companion object {
        /**
         * Compared both with installed package names and with the TTS default engine.
         */
        private const val XUN_FEI_PKG = "com.iflytek.vflynote"
    }

    override fun show() {

    }

    /**
     * hide only collapses the module's root view; show does nothing, so the module stays visible
     * unless hidden.
     */
    override fun hide() {
        findView<View>(R.id.module_tts).visibility = View.GONE
    }
}
