/*
 * Extends ViewStyle with text settings. apply first runs the base view settings, then, for a
 * TextView, sets gravity, the text, colors and size. When spans exist the text is styled through
 * the SpanBuilder; otherwise the plain string is used. addLink finds a substring in the current
 * text and records a click range, creating the SpanBuilder when it is needed. Because the offsets
 * come from text, links should be added after the text is set.
 */
package app.ui.text

import android.content.res.ColorStateList
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat

/**
 * Style for a [TextView].
 *
 * @property stateColorRes color res from a state list
 */
class TextStyle(
    var text: String? = null,
    var colorRes: Int = 0,
    var linkColorRes: Int = 0,
    var stateColorRes: Int = 0,
    var textSizeUnit: Int = TypedValue.COMPLEX_UNIT_SP,
    visibility: Int = View.VISIBLE,
    var textSize: Float = 0f,
    backgroundRes: Int = 0,
    var textGravity: Int = -1,
    gravity: Int = -1
) : ViewStyle(visibility, gravity, backgroundRes) {

    var spans: SpanBuilder? = null

    override fun apply(view: View) {
        super.apply(view)
        if (view is TextView) {
            // -1 means unset, which leaves the view's own gravity in place.
            if (textGravity != -1) view.gravity = textGravity
            // A null text leaves the view's text unchanged, including any spans it already has.
            text?.let { txt ->
                spans?.let {
                    view.text = it.build(txt)
                    if (it.clickRanges.size > 0) {
                        // ClickableSpans only receive taps when this movement method is installed;
                        // without click ranges it is not set.
                        view.movementMethod = LinkMovementMethod.getInstance()
                    }
                } ?: let { view.text = txt }
            }
            // Each of these calls replaces the previous text color, so when several are set,
            // stateColorRes wins over linkColorRes, and linkColorRes wins over colorRes.
            ResourceUtils.invokeIfNonZero(colorRes) {
                view.setTextColor(ResourcesCompat.getColor(view.resources, it, view.context.theme))
            }
            ResourceUtils.invokeIfNonZero(linkColorRes) {
                view.setTextColor(ResourcesCompat.getColor(view.resources, it, view.context.theme))
            }
            // 0 means unset; the size is read in textSizeUnit, which defaults to sp.
            if (textSize != 0f) {
                view.setTextSize(textSizeUnit, textSize)
            }
            ResourceUtils.invokeIfNonZero(stateColorRes) {
                val colorStateList: ColorStateList? =
                    ResourcesCompat.getColorStateList(view.resources, stateColorRes, view.context.theme)
                view.setTextColor(colorStateList)
            }
        }
    }

    fun ensureSpans() {
        if (spans == null) {
            spans = SpanBuilder()
        }
    }

    /**
     * Appends a link from [part] of the [text].
     * The given [listener] will be called when the user clicks the link.
     * @return this
     */
    fun addLink(part: String, @ColorInt color: Int, listener: View.OnClickListener): TextStyle {
        // An empty part would match at index 0 with zero length, so it is ignored.
        if (part.isEmpty()) return this
        // The SpanBuilder is created even when no match is found below.
        ensureSpans()
        // Only the first occurrence is linked; for example, text "Read terms and terms" with part
        // "terms" gives idx 5 and the range 5 to 10.
        val idx = text?.indexOf(part) ?: -1
        if (idx != -1) {
            spans?.addClickRange(idx, idx + part.length, color, listener)
        }
        return this
    }

}
