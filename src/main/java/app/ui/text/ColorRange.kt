package app.ui.text

import androidx.annotation.ColorInt

/**
 * Specifies a range in a text view to be colorized.
 *
 * @property from index
 * @property to index
 */
class ColorRange {
    var from = 0
    var to = 0

    @ColorInt
    var color = 0

    override fun equals(other: Any?): Boolean =
        this === other || other is ColorRange && from == other.from && to == other.to && color == other.color

    /**
     * Combines the same fields equals compares, e.g. from 1, to 2, color 3 gives 1026.
     */
    override fun hashCode(): Int {
        return (from * 31 + to) * 31 + color
    }

    override fun toString(): String {
        return "ColorSpan(from=$from, to=$to, color=$color)"
    }
}
