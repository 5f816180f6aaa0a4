/*
 * Settings module that shows and toggles a resource-loading switch held outside this screen,
 * reaching it only through broadcasts. On create it registers for the show_status broadcast and
 * then sends request_status. The reply's boolean "switch" extra sets the on and off radio buttons.
 * When the user picks a button, the new state is broadcast on the switch action and a toast
 * confirms it. The receiver is unregistered on destroy.
 */
package com.velnetro.erp.setting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velnetro.yiqibao.R

class AssetsModule(activity: AppCompatActivity) : IModule(activity, "assets_module") {
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.velnetro.web.ResourceLoader.show_status") {
                "switch".let {
                    // A reply without the extra counts as on.
                    intent.getBooleanExtra(it, true)
                }.let {
                    "收到ResourceLoader 状态:$it"
                    // The listener is removed while the buttons are set, so restoring the reported
                    // state is not broadcast back as a user change. It is reattached below.
                    findView<RadioGroup>(R.id.rg_assets_proxy_enable).setOnCheckedChangeListener(null)
                    if(it){
                        findView<RadioButton>(R.id.rb_on_assets).isChecked =  true
                        findView<RadioButton>(R.id.rb_off_assets).isChecked =  false

                    }else{
                        findView<RadioButton>(R.id.rb_on_assets).isChecked =  false
                        findView<RadioButton>(R.id.rb_off_assets).isChecked =  true

                    }
                    findView<RadioGroup>(R.id.rg_assets_proxy_enable).apply {
                        setOnCheckedChangeListener { _, checkedId ->
                            onAssetsSwitchChanged(getActivity(), this, checkedId)
                        }
                    }

                }

            }

        }
    }


    override fun onModuleCreate() {
        super.onModuleCreate()
        // Registered before requestStatus sends, so the receiver is already listening when the
        // reply comes.
        getActivity().registerReceiver(
            statusReceiver, IntentFilter("com.velnetro.web.ResourceLoader.show_status")
        )
        requestStatus()
    }

    override fun onModuleDestroy() {
        super.onModuleDestroy()
        getActivity().unregisterReceiver(statusReceiver)
    }

    override fun show() {

    }

    override fun hide() {

    }

    private fun requestStatus() {
        getActivity().sendBroadcast(Intent("com.velnetro.web.ResourceLoader.request_status"))
    }

    private fun sendAssetsSwitch(enable: Boolean) {
        getActivity().sendBroadcast(Intent("com.velnetro.web.ResourceLoader.switch").apply {
            putExtra("switch", enable)
        })
    }

    private fun onAssetsSwitchChanged(
        activity: AppCompatActivity, group: RadioGroup, checkedId: Int
    ) {
        // Any checked id other than rb_on_assets, such as rb_off_assets, means disabled.
        val enable = checkedId == R.id.rb_on_assets
        sendAssetsSwitch(enable)
        Toast.makeText(activity, if (enable) "已启用加速" else "已关闭加速", Toast.LENGTH_LONG).show()
    }


}
