// Stand-in for the AMap location SDK (com.amap.api.location), members called by this app only.
package com.amap.api.location

class AMapLocationClientOption {

    var locationMode: AMapLocationMode = AMapLocationMode.Hight_Accuracy

    /** true: the client stops after the first fix */
    var isOnceLocation: Boolean = false

    enum class AMapLocationMode {
        Battery_Saving,
        Hight_Accuracy
    }
}
