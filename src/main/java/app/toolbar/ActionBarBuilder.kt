/*
 * Inflates the custom action bar layout into a Toolbar and returns the controller that drives it.
 * The view is inflated without being attached, then added to the toolbar so that it fills the
 * toolbar's width and height. After that, the parent check finds the toolbar and clears its
 * content insets, and a null title is shown as an empty one.
 */
package app.toolbar

import android.view.LayoutInflater
import androidx.appcompat.widget.Toolbar
import com.velnetro.yiqibao.R

object ActionBarBuilder {

    fun attach(
        toolbar: Toolbar,
        title: String? = null
    ): ActionBarController {
        val view = LayoutInflater.from(toolbar.context)
            .inflate(R.layout.layout_actionbar, toolbar, false)

        val actionBar = ActionBarController(view, toolbar)

        toolbar.addView(
            view,
            Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT
            )
        )

        // setTitle also makes the title view visible, even when the text is empty.
        actionBar.setTitle(title ?: "")

        // 去掉系统 Toolbar 的默认内边距
        view.parent?.let {
            if (it is Toolbar) {
                it.setContentInsetsAbsolute(0, 0)
            }
        }

        return actionBar
    }
}
