/*
 * Shows a short toast using the context given to HttpClient.init.
 */
package app.net

import android.widget.Toast

/**
 * @function
 * 弹出显示
 */
internal fun toast(text: String) {
    Toast.makeText(HttpClient.instance.context, text, Toast.LENGTH_SHORT).show()
}
