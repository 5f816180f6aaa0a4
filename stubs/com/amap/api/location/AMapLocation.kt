// Stand-in for the AMap location SDK (com.amap.api.location), members called by this app only.
package com.amap.api.location

import android.location.Location

/**
 * A fix (errorCode 0) with the address fields the geocoder gave, or an error (errorCode and errorInfo set).
 */
class AMapLocation : Location {

    constructor(location: Location) : super(location)

    constructor(errorCode: Int, errorInfo: String) : super("lbs") {
        this.errorCode = errorCode
        this.errorInfo = errorInfo
        this.locationDetail = errorInfo
    }

    var errorCode: Int = 0
    var errorInfo: String = "success"
    var locationDetail: String? = null
    var address: String? = null
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var street: String? = null
    var streetNum: String? = null
}
