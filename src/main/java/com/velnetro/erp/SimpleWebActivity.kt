/*
 * Shows one web page in a WebView under a toolbar. start() packs the url and an optional title as
 * intent extras, and the two ActivityExtraProperty fields read them back. onCreate then colors the
 * status bar and toolbar, loads the url and applies the title only when it is non-empty.
 */
package com.velnetro.erp

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.velnetro.yiqibao.R
import com.tencent.smtt.sdk.WebView
import app.intent.ActivityExtraProperty
import app.toolbar.ActionBarController
import app.toolbar.ActionBarBuilder

class SimpleWebActivity : AppCompatActivity() {
    companion object {
        fun start(from: Activity, url: String, title: String?) {
            val intent = Intent(from, SimpleWebActivity::class.java).apply {
                putExtra("url", url)
                putExtra("title", title)
            }
            from.startActivity(intent)
        }
    }

    //region property
    private val urlProperty = ActivityExtraProperty(this, "url", "")
    fun getUrl() = urlProperty.value!!

    private val titleProperty = ActivityExtraProperty(this, "title", "")
    fun getPageTitle(): String? = titleProperty.value
    //endregion

    //region views
    val webView: WebView by lazy { findViewById(R.id.webview_simple) }
    val toolbarManager: ActionBarController by lazy {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ActionBarBuilder.attach(toolbar)
    }
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_web)
        val color = Color.parseColor("#2196F3")
        // From API 21 the window must draw system bar backgrounds for statusBarColor to take
        // effect; from API 23 that dark color is replaced by the toolbar blue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(android.R.color.background_dark)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = color
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        toolbarManager.applyLightStyle(color)
        toolbarManager.setBackVisible(true)

        // The back button closes this activity directly, without going through onBackPressed.
        toolbarManager.setBackClickListener(View.OnClickListener { finish() })


        webView.loadUrl(getUrl())
        val title: String? = getPageTitle()
        // A null or empty title leaves the toolbar title as the layout set it.
        if (title != null && title.isNotEmpty()) {
            toolbarManager.setTitle(title)
        }

    }
}
