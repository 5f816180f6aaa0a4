/*
 * ClickableSpan that forwards taps to a listener and draws its text in a fixed color.
 */
package app.ui.text

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt

/**
 * A clickable text span with the given [color].
 */
class LinkSpan(
    @ColorInt private val color: Int,
    private val listener: View.OnClickListener
) : ClickableSpan() {

    override fun onClick(widget: View) = listener.onClick(widget)

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // This is set after super, which applies the default link styling, so the given color
        // replaces the theme's link color.
        ds.color = color
    }

}
