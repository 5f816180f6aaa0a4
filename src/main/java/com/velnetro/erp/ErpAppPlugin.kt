/*
 * Application plugin that answers one asynchronous message itself: for "on_user_agree_protocol" it
 * reports the device id through AgreementReporter and returns true. Every other message, sync or
 * async, goes to the base class unchanged.
 */
package com.velnetro.erp

import com.velnetro.web.ApplicationPlugin
import shared.kit.base.agreement.AgreementReporter
import shared.kit.web.device.DeviceInfo

class ErpAppPlugin : ApplicationPlugin() {

    override fun onInit() {
        super.onInit()
    }

    override fun onPluginReady() {
        super.onPluginReady()

    }

    override suspend fun onMessage2(
        message: String?,
        data: Any?
    ): Any? {
        return when (message) {
            "on_user_agree_protocol" -> {
                AgreementReporter.report(DeviceInfo.getDeviceId(getHost().context))
                return true
            }
            else -> {
                super.onMessage2(message, data)
            }
        }
    }

    override fun onMessage(
        message: String,
        data: Any?
    ): Any? {
        return super.onMessage(message, data)
    }
}
