/*
 * Lets the user choose media player version 0 or 1 on a settings screen. show() reads the stored
 * value through PDAPlugin to preselect a radio button, and a change listener then saves the new
 * value and asks to restart the app. The preselecting check runs before the listener is attached,
 * so it neither saves nor prompts.
 */
package com.velnetro.erp.setting

import android.content.DialogInterface
import android.widget.Button
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velnetro.pda.PDAPlugin
import com.velnetro.yiqibao.R

class MediaPlayerModule(activity: AppCompatActivity) : IModule(activity, "media_player_module") {

    companion object

    lateinit var radios: RadioGroup

    override fun onModuleCreate() {
    }

    fun onStart() {
    }

    override fun show() {
        radios = findView(R.id.rg_media_player)
        // Any stored value other than 1 selects version 0.
        if (PDAPlugin.loadMediaPlayerConfig(activity.applicationContext) == 1) {
            radios.check(R.id.rb_v1)
        } else {
            radios.check(R.id.rb_v0)
        }
        radios.setOnCheckedChangeListener { group, checkedId ->
            val playerVersion = if (checkedId == R.id.rb_v1) 1 else 0
            // The value is saved before the dialog appears, so cancelling the dialog does not undo
            // the change.
            PDAPlugin.setMediaPlayerConfig(context, playerVersion)
            showRestartDialog()
        }

        findView<Button>(R.id.btn_play_audio).setOnClickListener { }
    }

    override fun hide() {
    }

    fun showRestartDialog() {
        AlertDialog.Builder(activity)
            .setMessage("需要重启App")
            .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Closes every activity of the task, then ends the process.
                    activity.finishAffinity()
                    System.exit(0)
                }
            })
            .setNegativeButton("取消", CancelClickListener())
            .setCancelable(true)
            .show()
    }

    /**
     * Does nothing; the dialog still closes on the button click.
     */
    class CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }
}
