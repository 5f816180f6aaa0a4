/*
 * Reuses the whole ZalmeRexActivity web screen under another class, launched with a url and an
 * "extra" Bundle that the parent reads for toolbar setup.
 */
package com.velnetro.erp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class SecondWebActivity : ZalmeRexActivity() {
    companion object {
        fun start(from: Activity, url: String, extra: Bundle) {
            val intent = Intent(from, SecondWebActivity::class.java).apply {
                putExtra("url", url)
                putExtra("extra", extra)
            }
            from.startActivity(intent)
        }
    }
}
