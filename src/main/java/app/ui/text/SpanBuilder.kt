/*
 * Collects color ranges and click ranges, and build turns them into spans on a new
 * SpannableStringBuilder made from a string. Ranges are applied in insertion order, with all color
 * spans before all click spans.
 */
package app.ui.text

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.annotation.ColorInt

/**
 *  Spannable builder for text style.
 */
class SpanBuilder {
    val colorRanges = ArrayList<ColorRange>()
    val clickRanges = ArrayList<ClickRange>()

    fun addClickRange(start: Int, end: Int, @ColorInt color: Int, listener: View.OnClickListener) {
        clickRanges += ClickRange(start, end, color, listener)
    }

    /**
     * Offsets are character indices into origin with an exclusive end; a range outside the string
     * makes setSpan throw.
     */
    fun build(origin: String): SpannableStringBuilder =
        SpannableStringBuilder(origin).apply {
            colorRanges.forEach {
                // With INCLUSIVE_EXCLUSIVE, text inserted at a range's start joins the span, and
                // text inserted at its end does not.
                setSpan(ForegroundColorSpan(it.color), it.from, it.to, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            clickRanges.forEach {
                setSpan(LinkSpan(it.color, it.listener), it.start, it.end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
}
