// Stand-in for the AMap location SDK (com.amap.api.location), members called by this app only.
package com.amap.api.location

interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}
