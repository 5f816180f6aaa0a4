package app.ui.text

import android.view.View
import androidx.annotation.ColorInt

/**
 * Specifies a clickable range in a text view.
 */
class ClickRange(
    val start: Int,
    val end: Int,
    @ColorInt val color: Int,
    val listener: View.OnClickListener
)
