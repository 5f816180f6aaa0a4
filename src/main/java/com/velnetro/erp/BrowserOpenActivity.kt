package com.velnetro.erp

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.logger.LogManager

class BrowserOpenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val textView = TextView(this)
        setContentView(textView)

        val action = intent?.action
        val uri = intent?.data
        LogManager.info("BrowserOpenActivity action $action ,data uri :${uri} , query :${uri?.query}")
        if (uri != null) {
            textView.text = uri.toString()
        }
        LogManager.debug("BrowserOpenActivity  isTaskRoot:${isTaskRoot}")

        // When this activity is the root of its task, no other screen of the app sits below it, so
        // the link goes through StartUpActivity. Otherwise it goes straight to a new
        // ZalmeRexActivity.
        if (isTaskRoot) {
            val intent = Intent(this, StartUpActivity::class.java)
            intent.putExtra("app_link", uri?.toString())
            startActivity(intent)
        } else {
            val intent = Intent(this, ZalmeRexActivity::class.java)
            intent.putExtra("app_link", uri?.toString())
            startActivity(intent)
        }

        // Finishing here keeps this pass-through screen out of the back stack in both cases.
        finish()
    }
}
