/*
 * Shows and edits the broadcast-scan settings of a PDA device. On creation it reads the saved
 * action, data key and enabled flag from ScanBroadcastPlugin, fills the check box and two text
 * views, and shows the config container only when the mode is enabled. The modify and use buttons
 * either open ScanConfigDialog or clear the config. Each change is written through
 * ScanBroadcastPlugin, followed by a dialog whose OK button finishes the activity and exits the
 * process so the app starts again with the new settings. The beep buttons call the IPdaManager
 * fetched at creation.
 */
package com.velnetro.erp.setting

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velnetro.base.plugins.ScanBroadcastPlugin
import com.velnetro.pda.IPdaManager
import com.velnetro.pda.PDAPlugin
import com.velnetro.yiqibao.R
import core.common.ui.dialog.ScanConfigDialog

class ScanBroadcastModule(activity: AppCompatActivity) : IModule(activity, "ScanBroadcast") {

    /**
     * Set in onModuleCreate; the beep handlers need that call to have run first.
     */
    lateinit var pdaManager: IPdaManager
    lateinit var checkBox: CheckBox
    lateinit var actionTV: TextView
    lateinit var keyTv: TextView


    override fun onModuleCreate() {
        pdaManager = PDAPlugin.getPDAManager(context)
        val view = findView<TextView>(R.id.tv_pda_manager)
        // Shows the runtime class of the manager that PDAPlugin returned.
        view.text = "PDA Manager:${pdaManager.javaClass}"


        //广播扫描配置
        checkBox = findView(R.id.cb_scan_broadcast)

        // The click lambdas below capture these locals, so the handlers see the values read at
        // creation, not any later edit.
        var action = ""
        var key = ""
        var enable = false
        // readConfig gives the action as first and the data key as second.
        val configPair = ScanBroadcastPlugin.readConfig(context)
        action = configPair.first
        key = configPair.second
        enable = ScanBroadcastPlugin.isEnabled(context)


        checkBox.isChecked = enable

        actionTV = findView(R.id.tv_scan_action)
        actionTV.text = action
        // The text views are greyed out while the broadcast mode is off.
        actionTV.isEnabled = enable

        keyTv = findView(R.id.tv_scan_data_key)
        keyTv.text = key
        keyTv.isEnabled = enable
        val modifyBtn = findView<View>(R.id.tv_modify_scan_config)
        modifyBtn.setOnClickListener {
            showModifyDialog(action, key, it)
        }
        val scanContainer = findView<View>(R.id.view_config_scan_broadcast)
        if (enable) {
            scanContainer.visibility = View.VISIBLE
        } else {
            scanContainer.visibility = View.GONE
        }
        val useBtn = findView<View>(R.id.click_use_scan_broadcast)
        useBtn.setOnClickListener {
            // The flag read at creation picks the path: off opens a dialog to turn the mode on, on
            // turns it off at once.
            onUseBroadcastClick(enable, it)
        }

        findView<Button>(R.id.btn_open_beep).setOnClickListener {
            enableBeep(it)
        }

        findView<Button>(R.id.btn_close_beep).setOnClickListener {
            disableBeep(it)
        }
    }

    override fun show() {
    }

    override fun hide() {
        findView<View>(R.id.module_device_scan).visibility = View.GONE
    }

    /**
     * 显示修改扫描配置的弹窗
     */
    private fun showModifyDialog(configAction: String, configDataKey: String, view: View) {
        // The dialog is prefilled with the current action and key, and confirming also turns the
        // mode on.
        val dialog = ScanConfigDialog(this.activity, configAction, configDataKey, object : ScanConfigDialog.Listener {
            override fun onConfirm(newAction: String, newDataKey: String) {
                ScanBroadcastPlugin.setEnabled(context, true)
                ScanBroadcastPlugin.saveConfig(newAction, newDataKey)
                AlertDialog.Builder(activity).setMessage("修改成功，点击确定重启App后生效。")
                        .setPositiveButton(
                                "确定"
                        ) { _, _ ->
                            activity.finish()
                            // Ending the process after finishing the activity makes the saved
                            // config get read again on the next start.
                            System.exit(0)
                        }.setCancelable(true)
                        .show()
            }

            override fun onCancel() {
            }

        })
        dialog.show()

    }

    private fun onUseBroadcastClick(enable:Boolean, v:View) {
        //手动输入扫描配置
        if (!enable) {
            // Always true, because this branch runs only when enable is false.
            val newEnabled = !enable

            // No prior values are passed, so the dialog opens without the saved action and key.
            val dialog = ScanConfigDialog(this.activity, listener = object : ScanConfigDialog.Listener {
                override fun onConfirm(newAction: String, newDataKey: String) {
                    //生效配置
                    ScanBroadcastPlugin.setEnabled(context, newEnabled)
                    ScanBroadcastPlugin.saveConfig(newAction, newDataKey)
                    AlertDialog.Builder(activity).setMessage("已启用广播模式，点击确定重启App后生效。")
                            .setPositiveButton(
                                    "确定"
                            ) { _, _ ->
                                activity.finish()
                                System.exit(0)
                            }.setCancelable(true)
                            .show()
                }

                override fun onCancel() {

                }

            })

            dialog.show()
        }
        //取消
        else {
            // Disabling updates the widgets and clears the saved config at once, before any
            // dialog; cancelling the restart prompt leaves the app running with the change already
            // saved.
            checkBox.isChecked = false
            actionTV.isEnabled = false
            keyTv.isEnabled = false
            ScanBroadcastPlugin.setEnabled(context, false)
            ScanBroadcastPlugin.clearConfig()

            AlertDialog.Builder(activity).setMessage("已禁用广播模式，点击确定重启App。")
                    .setPositiveButton(
                            "确定"
                    ) { _, _ ->
                        activity.finish()
                        System.exit(0)
                    }.setCancelable(true)
                    .show()

        }
    }

    /**
     * The button view is unused; only the flag reaches the PDA manager, and disableBeep is the
     * same with false.
     */
    private fun enableBeep(v:View) {
        pdaManager.enablePlayBeep(true)
    }

    private fun disableBeep(v:View) {
        pdaManager.enablePlayBeep(false)
    }
}
