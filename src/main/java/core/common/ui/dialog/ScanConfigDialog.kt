/*
 * Builds the whole dialog in init: it inflates the form, prefills both fields and wires the two
 * buttons, so showing it needs no further setup.
 */
package core.common.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.velnetro.yiqibao.R

/**
 * Asks for the scanner broadcast's action and data key, prefilled with the given values; confirm
 * and cancel are reported to [listener].
 */
class ScanConfigDialog(
    context: Context,
    action: String = "",
    dataKey: String = "",
    private val listener: Listener
) : AlertDialog(context) {

    interface Listener {
        fun onConfirm(newAction: String, newDataKey: String)
        fun onCancel()
    }

    init {
        // Inflated without a parent because setView hands the view to the dialog.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_scan_config, null)
        val actionEdit = view.findViewById<EditText>(R.id.et_scan_action)
        val keyEdit = view.findViewById<EditText>(R.id.et_scan_data_key)
        actionEdit.setText(action)
        keyEdit.setText(dataKey)
        setTitle("扫描广播配置")
        setView(view)
        // The field texts are read when the button is clicked, so the listener gets what was
        // typed, which may be empty.
        setButton(DialogInterface.BUTTON_POSITIVE, "确定") { _, _ ->
            listener.onConfirm(actionEdit.text.toString(), keyEdit.text.toString())
        }
        // onCancel fires only from this button. Dismissing the dialog by other means does not call
        // the listener.
        setButton(DialogInterface.BUTTON_NEGATIVE, "取消") { _, _ ->
            listener.onCancel()
        }
    }
}
