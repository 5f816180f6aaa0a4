/*
 * Cancels the bound download once the observed owner reaches ON_DESTROY; request must be assigned
 * before any lifecycle event arrives, or access throws.
 */
package com.velnetro.network.download

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.download.DownloadRequest

class BindLifeCycleObserver : LifecycleEventObserver {

    lateinit var request: DownloadRequest

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (Lifecycle.Event.ON_DESTROY == event) {
            request.cancel()
        }
    }

}
