package com.velnetro.pda

/**
 * Manager for a device without a scanner SDK: it has no beeper to drive, so it only keeps the
 * beep choice.
 */
class DefaultPdaManager : IPdaManager {
    var playBeep = true
        private set

    override fun enablePlayBeep(enable: Boolean) {
        playBeep = enable
    }
}
