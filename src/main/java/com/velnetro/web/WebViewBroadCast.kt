/*
 * Lifecycle observer that listens for the web core's event broadcast while the activity is alive
 * and calls onWebViewReady when that broadcast arrives.
 */
package com.velnetro.web

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import zalmerex.core.Logger
import zalmerex.core.WebCore

/**
 * It has to be added to the activity's lifecycle before ON_CREATE is dispatched, or the receiver
 * is never registered.
 */
class WebViewBroadCast(private val mActivity:FragmentActivity, val onWebViewReady:()->Unit):LifecycleEventObserver {
    private val mReceiver = object :BroadcastReceiver(){

        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter already limits actions, and this check also ignores null intents.
            if(intent?.action == WebCore.getEventName()){
                Logger.info( "WebViewBroadCast onReceive ${intent?.action}")
                onWebViewReady()
            }
        }
    }
    /**
     * Registering on ON_CREATE and unregistering on ON_DESTROY keeps the two calls paired for each
     * activity instance.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if(event ==  Lifecycle.Event.ON_CREATE){
            mActivity.registerReceiver(mReceiver, IntentFilter(WebCore.getEventName()))
        }else if(event ==  Lifecycle.Event.ON_DESTROY){
            mActivity.unregisterReceiver(mReceiver)
        }
    }
}
