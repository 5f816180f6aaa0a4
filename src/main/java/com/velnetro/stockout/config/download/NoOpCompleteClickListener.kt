/*
 * Click listener that does nothing, used on the status line once the download completes so it
 * still shows a pressed state.
 */
package com.velnetro.stockout.config.download

import android.view.View

internal object NoOpCompleteClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        //保证显示点击态
    }
}
