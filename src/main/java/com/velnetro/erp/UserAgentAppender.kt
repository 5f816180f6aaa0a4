package com.velnetro.erp

import app.process.DeviceInfo
import app.init.UserAgentHolder

/**
 * Installed as WebConfig.userAgentFilter. It returns the input with a tag built from the current
 * UserAgentHolder.getUserAgent() appended.
 */
object UserAgentAppender : (String) -> String {
    override fun invoke(old: String): String {
        return old + DeviceInfo.buildAgentTag(UserAgentHolder.getUserAgent(), "1.0.2")
    }
}
