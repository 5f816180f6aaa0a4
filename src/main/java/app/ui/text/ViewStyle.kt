/*
 * Holds optional view settings and writes them onto a view in one call. Null or sentinel values
 * (-1 for gravity, 0 for background) keep the view's current setting. Visibility and the enabled
 * state are written on every call.
 */
package app.ui.text

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.CallSuper

/**
 * Style applied to a basic view.
 */
open class ViewStyle(
    var visibility: Int = View.VISIBLE,
    var gravity: Int = -1,
    var backgroundRes: Int = 0,
    var paddingLeft: Int? = null,
    var paddingTop: Int? = null,
    var paddingRight: Int? = null,
    var paddingBottom: Int? = null,
    var minWidth: Int? = null
) {

    /**
     * Not a constructor parameter; it defaults to true, so apply re-enables the view unless this
     * is changed.
     */
    var enabled: Boolean = true

    @CallSuper
    open fun apply(view: View) {
        view.visibility = visibility
        view.isEnabled = enabled
        if (backgroundRes != 0) view.setBackgroundResource(backgroundRes)
        // Gravity is stored in the layout params, and only LinearLayout and FrameLayout params
        // take it; any other params type ignores it.
        if (gravity != -1 && view.layoutParams != null) when (val lp = view.layoutParams) {
            is LinearLayout.LayoutParams -> lp.gravity = gravity
            is FrameLayout.LayoutParams -> lp.gravity = gravity
        }
        minWidth?.let { view.minimumWidth = it }
        // A null side keeps the view's current padding, so each side can be set on its own.
        view.setPadding(
            paddingLeft ?: view.paddingLeft,
            paddingTop ?: view.paddingTop,
            paddingRight ?: view.paddingRight,
            paddingBottom ?: view.paddingBottom
        )
    }
}
