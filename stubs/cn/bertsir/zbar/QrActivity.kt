// Stand-in for the ZBar scanner library's camera screen (cn.bertsir.zbar.QrActivity): a plain screen that
// returns what it is given, typed or sent as keys by a hardware scanner, for the config's scanType.
package cn.bertsir.zbar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class QrActivity : Activity() {
    lateinit var contentInput: EditText
    lateinit var confirmButton: Button
    private lateinit var config: QrConfig

    /**
     * Of the config, this screen reads only screenOrientation, isShowDes, desText and scanType,
     * while the library's camera screen also acts on others, such as its flash and sound settings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = intent.getSerializableExtra(QrManager.EXTRA_CONFIG) as? QrConfig ?: QrConfig()
        requestedOrientation = config.screenOrientation
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 48, 48, 48)
        if (config.isShowDes) {
            layout.addView(TextView(this).apply { text = config.desText })
        }
        contentInput = EditText(this)
        contentInput.hint = when (config.scanType) {
            QrConfig.TYPE_QRCODE -> "二维码内容"
            QrConfig.TYPE_BARCODE -> "条形码内容"
            else -> "二维码/条形码内容"
        }
        contentInput.setSingleLine()
        contentInput.imeOptions = EditorInfo.IME_ACTION_DONE
        // a hardware scanner ends its code with Enter
        contentInput.setOnEditorActionListener { _, _, _ -> returnResult(); true }
        layout.addView(contentInput)
        confirmButton = Button(this)
        confirmButton.text = "确定"
        confirmButton.setOnClickListener { returnResult() }
        layout.addView(confirmButton)
        setContentView(layout)
    }

    private fun returnResult() {
        val content = contentInput.text.toString()
        if (content.isEmpty()) {
            return
        }
        val data = Intent()
        data.putExtra(QrManager.EXTRA_CONTENT, content)
        data.putExtra(QrManager.EXTRA_TYPE, config.scanType)
        setResult(RESULT_OK, data)
        finish()
    }
}
