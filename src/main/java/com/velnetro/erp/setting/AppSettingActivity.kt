/*
 * Settings screen that shows device facts and hosts a fixed set of setting modules. Two intent
 * extras drive it: "title" sets the heading and "module" picks which modules are shown, defaulting
 * to "all". In onCreate each module is added as a lifecycle observer, then shown or hidden by
 * comparing the filter with its name.
 */
package com.velnetro.erp.setting

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.velnetro.yiqibao.R
import app.intent.ActivityExtraProperty

class AppSettingActivity : AppCompatActivity() {
    private val toolbarView by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val titleSetting: String? by ActivityExtraProperty(this, "title", "应用设置")

    private val moduleSetting: String? by ActivityExtraProperty(this, "module", "all")
    /**
     * Built lazily once. Modules are observed, shown and hidden in the order of this list.
     */
    private val moduleList by lazy {
        listOf(
            WebModule(this),
            AssetsModule(this),
            TTSModule(this),
            ScanBroadcastModule(this),
            InterceptorModule(this)
        )
    }

    fun getTitleText(): String? {
        return titleSetting
    }


    fun getModuleFilter(): String? {
        return moduleSetting
    }

    fun getToolbar(): Toolbar {
        return toolbarView
    }


    fun getModules() = moduleList


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_setting)
        this.setSupportActionBar(getToolbar())
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // 返回
        findViewById<View>(R.id.click_back).setOnClickListener { closeActivity(it) }
        findViewById<TextView>(R.id.tv_title_setting).text=getTitleText()
        findViewById<View>(R.id.btn_quit_app).setOnClickListener { quitApp(it) }
        findViewById<TextView>(R.id.tv_os_version).text =Build.VERSION.SDK_INT.toString()
        findViewById<TextView>(R.id.tv_brand).text =Build.BRAND
        findViewById<TextView>(R.id.tv_hardware).text =Build.HARDWARE
        findViewById<TextView>(R.id.tv_android_id).text =Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        findViewById<TextView>(R.id.tv_model).text =Build.MODEL

        moduleList.forEach {
            // Observers added here receive ON_CREATE, so each module's onModuleCreate runs after
            // setContentView above and can find its views.
            lifecycle.addObserver(it)
            // For example, with module set to "assets_module" only AssetsModule, which has that
            // name, calls show, and every other module calls hide.
            if (getModuleFilter() == "all" || getModuleFilter() == it.getName()) {
                it.show()
            } else {
                it.hide()
            }
        }
    }


    private fun closeActivity(view: View) {
        finish()
    }


    private fun quitApp(view: View){
        // Ends the whole process at once, whereas the back button only finishes this activity.
        System.exit(0)
    }
}
