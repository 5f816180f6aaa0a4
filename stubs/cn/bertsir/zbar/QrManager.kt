// Stand-in for the ZBar scanner library's QrManager (cn.bertsir.zbar): opens the plain scanner screen
// QrActivity for a result and reads that result back. Members called by this app only.
package cn.bertsir.zbar

import android.app.Activity
import android.content.Intent

object QrManager {
    const val EXTRA_CONFIG = "extra_this_config"
    const val EXTRA_CONTENT = "extra_scan_content"
    const val EXTRA_TYPE = "extra_scan_type"

    fun launch(activity: Activity, config: QrConfig, requestCode: Int) {
        val intent = Intent(activity, QrActivity::class.java)
        intent.putExtra(EXTRA_CONFIG, config)
        activity.startActivityForResult(intent, requestCode)
    }

    fun getScanResult(data: Intent?): ScanResult {
        return ScanResult(data?.getStringExtra(EXTRA_CONTENT) ?: "", data?.getIntExtra(EXTRA_TYPE, 0) ?: 0)
    }
}

/** content: the scanned text; type: the config's scanType it was scanned with */
class ScanResult(val content: String, val type: Int)
