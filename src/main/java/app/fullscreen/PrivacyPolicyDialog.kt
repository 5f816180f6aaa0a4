/*
 * Shows the privacy policy text with accept and refuse buttons and a clickable policy link,
 * reporting them through the callback as 1 (accept), 2 (refuse) or 3 (link). The dialog never
 * dismisses itself, so the callback receives it and decides whether to close it.
 */
package app.fullscreen

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.ui.text.TextStyle
import com.velnetro.yiqibao.R

class PrivacyPolicyDialog(
    context: Context,
    val callback: (Dialog, Int) -> Unit
) : Dialog(context) {

    /**
     * These lazy lookups resolve on first use, which here is inside onCreate after setContentView
     * has inflated the layout.
     */
    private val refuseButton by lazy { findViewById<TextView>(R.id.btn_refuse_privacy_dialog) }
    private val acceptButton by lazy { findViewById<TextView>(R.id.btn_accept_privacy_dialog) }
    private val contentText by lazy { findViewById<TextView>(R.id.tv_content_privacy_dialog) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy_policy)

        refuseButton.setOnClickListener { callback(this, 2) }
        acceptButton.setOnClickListener { callback(this, 1) }

        val originText = context.resources.getString(R.string.privacy_policy_dialog_text)
        // The link phrase, a link color and a listener reporting 3 are given to TextStyle, whose
        // result is then applied to the content view.
        val displayText = TextStyle(originText).apply {
            addLink(
                "《隐私政策与用户协议》",
                Color.parseColor("#2196F3"),
                View.OnClickListener {
                    callback(this@PrivacyPolicyDialog, 3)
                }
            )
        }
        displayText.apply(contentText)
    }
}
