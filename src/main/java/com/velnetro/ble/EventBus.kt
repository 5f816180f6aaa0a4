package com.velnetro.ble

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 *
 * 封装一个消息总线，业务逻辑解耦  发布订阅
 */
class EventBus<T> private constructor() : Observer<T> {

    private val liveData = MutableLiveData<T>()
    private val observers = ArrayList<Observer<T>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        liveData.observeForever(this)
    }

    fun addObserver(observer: Observer<T>) {
        observers.add(observer)
    }

    fun publish(result: T) {
        // May be called from any thread. Each value is set on the main thread in its own message, so
        // values published before dispatch all reach the observers, in order.
        mainHandler.post { liveData.value = result }
    }

    fun removeObserver(observer: Observer<T>) :Boolean{
        return observers.remove(observer)
    }

    override fun onChanged(t: T) {
        // Iterate over a copy so observers can remove themselves during dispatch.
        observers.toList().forEach {
            it.onChanged(t)
        }
    }

    companion object {
        fun <T> create(): EventBus<T> {
            return EventBus()
        }
    }
}
