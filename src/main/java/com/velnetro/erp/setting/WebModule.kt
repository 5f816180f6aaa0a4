/*
 * Lets the user choose between the system web core and the X5 core kept by CoreAndroidPlugin. On
 * creation it reads the current choice once, ticks the matching check box and binds two click
 * areas. A click acts only when it asks for the core that is not current. It then asks for
 * confirmation, updates both boxes and saves the choice. Last, a non-cancelable dialog closes
 * every activity and exits the process.
 */
package com.velnetro.erp.setting

import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velnetro.web.plugin.CoreAndroidPlugin
import com.velnetro.yiqibao.R

class WebModule(
    activity: AppCompatActivity
) : IModule(activity, "web") {

    override fun onModuleCreate() {
        // Both click handlers capture this result, so it stays the value read at creation.
        val useSysCore = !CoreAndroidPlugin.isX5Core(activity.applicationContext, true)

        if (useSysCore) {
            systemCheckBox.isChecked = true
        } else {
            x5CheckBox.isChecked = true
        }

        val useSysContainer = findView<View>(R.id.click_use_system_core)
        useSysContainer.setOnClickListener {
            onUseSystemCoreClick(useSysCore, it)
        }
        val useX5Container = findView<View>(R.id.click_use_x5_core)
        useX5Container.setOnClickListener {
            onUseX5CoreClick(useSysCore, it)
        }
    }

    private fun onUseX5CoreClick(useSysCore: Boolean, view: View) {
        // Tapping the core that is already active does nothing.
        if (useSysCore) {
            confirmCoreSwitch(true)
        }
    }

    private fun onUseSystemCoreClick(useSysCore: Boolean, view: View) {
        if (!useSysCore) {
            confirmCoreSwitch(false)
        }
    }

    /**
     * Lazy, so the view lookup happens on first use, which is in onModuleCreate.
     */
    val x5CheckBox by lazy {
        findView<CheckBox>(R.id.cb_x5_core)
    }

    val systemCheckBox by lazy {
        findView<CheckBox>(R.id.cb_system_core)
    }



    private fun switchCore(x5Core: Boolean) {
        restartForCore(x5Core)
    }

    private fun confirmCoreSwitch(x5Core:Boolean) {
        AlertDialog.Builder(this@WebModule.activity)
            .setMessage("切换内核需要重启App，确定切换吗")
            .setPositiveButton(
            "确定"
        ) { dialog, _ ->
            if (x5Core) {
                // The boxes are flipped before the switch, so the screen shows the new choice
                // while the restart dialog is open.
                systemCheckBox.isChecked = false
                x5CheckBox.isChecked = true
            } else {
                systemCheckBox.isChecked = true
                x5CheckBox.isChecked = false
            }
            switchCore(x5Core)
        }.setNegativeButton(
            "取消"
        ) { dialog, _ -> }.setCancelable(true)
            .show()
    }

    private fun restartForCore(switchX5:Boolean) {
        // The choice is saved before the dialog appears, and setCancelable(false) leaves exiting
        // as the only way out.
        CoreAndroidPlugin.setX5Core(activity.applicationContext, switchX5)
        AlertDialog.Builder(activity).setMessage("已切换,请重启App")
            .setPositiveButton(
                "确定"
            ) { dialog, _ ->
                activity.finishAffinity()
                System.exit(0)
            }.setCancelable(false)
            .show()
    }

    override fun show() {

    }

    override fun hide() {
        findView<View>(R.id.module_web).visibility = View.GONE
    }
}
