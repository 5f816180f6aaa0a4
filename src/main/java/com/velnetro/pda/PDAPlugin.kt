package com.velnetro.pda

import android.content.Context

/**
 * Gives the PDA manager of this device; devices without a scanner SDK get [DefaultPdaManager].
 */
object PDAPlugin {
    private var manager: IPdaManager? = null

    fun getPDAManager(context: Context): IPdaManager {
        return manager ?: DefaultPdaManager().also { manager = it }
    }
}
