/*
 * Single entry point that passes the Application to KMMonitorDataBase.init.
 */
package app.network.db

import android.app.Application
import com.velnetro.netext.KMMonitorDataBase

object MonitorInitializer {

    fun init(context: Application) {
        KMMonitorDataBase.init(context)
    }
}
