/*
 * Settings module for a request interceptor, controlled only through broadcasts. On create it
 * wires the radio group to broadcast a switch action with an int extra, 1 for on and 0 for off. It
 * also wires a log button to broadcast show_log. hide collapses the module_web view, and show does
 * nothing.
 */
package com.velnetro.erp.setting

import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import com.velnetro.yiqibao.R

/**
 * Its name is "web", so the activity shows it only when the filter is "all" or "web".
 */
class InterceptorModule(activity: AppCompatActivity) : IModule(activity, "web") {
    override fun onModuleCreate() {
        findView<RadioGroup>(R.id.rg_ajax_interceptor_group).let {
            it.setOnCheckedChangeListener { group, checkedId ->
                onInterceptorSwitched(group, checkedId)
            }
        }

        findView<View>(R.id.click_interceptor_log).setOnClickListener {
            onLogClicked(it)
        }



    }

    override fun show() {


    }

    private fun onLogClicked(view: View) {
        getActivity().sendBroadcast(Intent("com.velnetro.ajaxplugin.AjaxInterceptorPlugin.show_log"))
    }

    private fun onInterceptorSwitched(group: RadioGroup, checkedId: Int) {
        "switch on check:$checkedId"
        // Any other checked id, including -1 when the check is cleared, sends nothing.
        when (checkedId) {

            R.id.rb_on_interceptor -> {
                getActivity().sendBroadcast(
                    Intent("com.velnetro.ajaxplugin.AjaxInterceptorPlugin.switch").apply {
                        putExtra(
                            "switch",
                            1
                        )
                    }
                )
            }
            R.id.rb_off_interceptor -> {
                getActivity().sendBroadcast(
                    Intent("com.velnetro.ajaxplugin.AjaxInterceptorPlugin.switch").apply {
                        putExtra(
                            "switch",
                            0
                        )
                    }
                )
            }
        }
    }

    override fun hide() {
        findView<View>(R.id.module_web).visibility = View.GONE
    }


}
