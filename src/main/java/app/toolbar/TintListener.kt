package app.toolbar

import android.content.res.ColorStateList

/**
 * Receives the single-color tint list whenever ActionBarController applies style 1 or 2.
 */
abstract class TintListener {
    abstract fun onTintChanged(tint: ColorStateList)
}
