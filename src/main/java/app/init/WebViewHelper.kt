/*
 * Declares setup entry points for a web view core and an activity toolbar; both bodies are empty,
 * so calls change nothing.
 */
package app.init

import android.content.Context
import android.view.View
import app.toolbar.ActionBarController
import com.velnetro.erp.ZalmeRexActivity
import zalmerex.core.WebCoreImpl

object WebViewHelper {
    fun setupWebView(context: Context, parent: View, core: WebCoreImpl){

    }

    fun setupToolbar(activity:ZalmeRexActivity, toolbar:ActionBarController){

    }
}
