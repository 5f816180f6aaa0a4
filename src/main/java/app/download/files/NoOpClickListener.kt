/*
 * Click listener that ignores clicks, for places that need a non-null listener.
 */
package app.download.files

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View) = Unit
}
