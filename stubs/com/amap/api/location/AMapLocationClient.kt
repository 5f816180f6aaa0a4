// Stand-in for the AMap location SDK (com.amap.api.location), members called by this app only.
// The served SDK gets fixes only from its own servers and the device's radios; this client takes the
// fix from Android's LocationManager and the address from android.location.Geocoder.
package com.amap.api.location

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.Locale

class AMapLocationClient(context: Context) {

    private val context: Context = context.applicationContext
    private val locationManager = this.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: AMapLocationListener? = null
    private var option = AMapLocationClientOption()
    private var notificationId = 0

    private val systemListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (option.isOnceLocation) {
                stopLocation()
            }
            // the geocoder may block on the network: look the address up off the main thread
            Thread {
                val fix = AMapLocation(location)
                try {
                    Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
                        ?.firstOrNull()?.let { address ->
                            fix.address = address.getAddressLine(0)
                            fix.province = address.adminArea
                            fix.city = address.locality ?: address.subAdminArea
                            fix.district = address.subLocality
                            fix.street = address.thoroughfare
                            fix.streetNum = address.subThoroughfare
                        }
                } catch (e: Exception) {
                    fix.locationDetail = "geocoder: $e"
                }
                mainHandler.post { listener?.onLocationChanged(fix) }
            }.start()
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun unRegisterLocationListener(listener: AMapLocationListener) {
        if (this.listener === listener) {
            this.listener = null
        }
    }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun startLocation() {
        locationManager.removeUpdates(systemListener)
        val criteria = Criteria()
        // In the real SDK, Hight_Accuracy combines GPS and network positioning and Battery_Saving
        // uses network positioning only. Here the mode only sets the Criteria accuracy, and every
        // fix comes from the single best enabled provider that getBestProvider picks for it.
        criteria.accuracy = if (option.locationMode == AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            Criteria.ACCURACY_COARSE
        } else {
            Criteria.ACCURACY_FINE
        }
        val provider = locationManager.getBestProvider(criteria, true)
        if (provider == null) {
            deliverError(13, "没有可用的定位来源，请打开定位服务")
            return
        }
        try {
            locationManager.requestLocationUpdates(provider, INTERVAL_MILLIS, 0f, systemListener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            deliverError(12, "缺少定位权限")
        }
    }

    fun stopLocation() {
        locationManager.removeUpdates(systemListener)
    }

    /** shows the notification while continuous location runs (the SDK keeps it in a foreground service) */
    fun enableBackgroundLocation(notificationId: Int, notification: Notification) {
        this.notificationId = notificationId
        notificationManager().notify(notificationId, notification)
    }

    fun disableBackgroundLocation(removeNotification: Boolean) {
        if (removeNotification && notificationId != 0) {
            notificationManager().cancel(notificationId)
        }
        notificationId = 0
    }

    fun onDestroy() {
        stopLocation()
        disableBackgroundLocation(true)
        listener = null
    }

    private fun notificationManager() =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun deliverError(errorCode: Int, errorInfo: String) {
        mainHandler.post { listener?.onLocationChanged(AMapLocation(errorCode, errorInfo)) }
    }

    companion object {
        private const val INTERVAL_MILLIS = 2000L

        /** kept only: this stand-in asks no server */
        private var apiKey: String? = null

        fun setApiKey(key: String) {
            apiKey = key
        }
    }
}
