/*
 * Shows every stored field of one captured request. The list screen passes the request as a
 * Serializable extra under "RequestEntity". Each field goes into its own TextView, some with a
 * label prefix.
 */
package com.velnetro.netext

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.network.db.NetworkEntity

class NetworkDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_detail)
        // If the extra is absent, `getSerializableExtra` returns null and this non-null cast
        // throws, so the activity must be started with it.
        var request = intent.getSerializableExtra("RequestEntity") as NetworkEntity
        findViewById<TextView>(R.id.tv_url_detail).text = "Url:${request.url}"
        findViewById<TextView>(R.id.tv_method_detail).text = "Method:${request.method}"
        findViewById<TextView>(R.id.tv_statuscode_detail).text =
            "Status Code:${request.requestCode}"
        // Labelled in milliseconds, e.g. a duration of 125 shows as "Duration:125ms".
        findViewById<TextView>(R.id.tv_duration_detail).text = "Duration:${request.duration}ms"
        // Request and response headers are shown as stored (JSON text), unformatted.
        findViewById<TextView>(R.id.tv_header_detail).text = request.header
        findViewById<TextView>(R.id.tv_header2_detail).text = request.responseHeader
        findViewById<TextView>(R.id.tv_requestbody_detail).text = request.requestBody
        // The size is printed with no unit.
        findViewById<TextView>(R.id.tv_responsesize_detail).text = "size:${request.responseSize}"
        findViewById<TextView>(R.id.tv_responsebody_detail).text = request.responseBody
    }
}
