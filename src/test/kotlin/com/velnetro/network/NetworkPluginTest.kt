/*
 * A Robolectric test sets the shadowed ConnectivityManager's active network and sends
 * CONNECTIVITY_ACTION broadcasts. It checks that on_network_change answers 2 for Wi-Fi, 1 for
 * mobile and 0 for no network, keeps answering cb0 on each change, and stops after the screen is
 * destroyed.
 */
package com.velnetro.network

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import testutil.Page

@RunWith(RobolectricTestRunner::class)
class NetworkPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow lets the test choose what getActiveNetworkInfo returns.
     */
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * Builds a connected NetworkInfo of the given type.
     */
    private fun network(type: Int) =
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)

    @Test
    fun onNetworkChangeAnswersTheConnectivityAndAgainOnEachChange() {
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))
        val page = Page.open()
        val first = page.call("on_network_change")!!
        assertEquals(2, first.json.getInt("info"))
        // keep is true, so the callback stays registered for later answers on cb0.
        assertTrue(first.keep)

        // Mobile and then no network (null info) answer 1 and 0.
        for ((info, connectivityInfo) in listOf(1 to network(ConnectivityManager.TYPE_MOBILE), 0 to null)) {
            connectivity.setActiveNetworkInfo(connectivityInfo)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            assertEquals(info, page.answer("cb0")!!.json.getInt("info"))
        }

        // pausing and resuming keeps the observer; closing the screen unregisters it once
        page.controller.pause().resume()
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(1, page.answer("cb0")!!.json.getInt("info"))
        page.controller.pause().stop().destroy()
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // cb0 still reads 1 from before, because no answer was loaded for the Wi-Fi broadcast
        // after destroy.
        assertEquals(1, page.answer("cb0")!!.json.getInt("info"))
    }
}
