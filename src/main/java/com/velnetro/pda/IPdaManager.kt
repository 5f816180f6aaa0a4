package com.velnetro.pda

/**
 * A PDA's scanner settings.
 */
interface IPdaManager {
    fun enablePlayBeep(enable: Boolean)
}
