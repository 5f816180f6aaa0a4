/*
 * Tests the location bridge calls of the web screen: request_location once or continuously,
 * stop_location, permission handling and turned-off location. A shadow Geocoder returns one fixed
 * address for every position. fix() pushes simulated GPS fixes through the shadow LocationManager,
 * with a clock that moves forward 10 s each time. Answers arrive asynchronously, so the tests poll
 * with waitUntil, or sleep before checking that nothing changed. Answers are read by callback id,
 * and each call in a test gets the next id: cb0, cb1, cb2.
 */
package com.velnetro.location

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testutil.Page
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationPluginTest.HangzhouGeocoder::class])
class LocationPluginTest {

    /** Robolectric's geocoder, answering one address for every fix. */
    @Implements(Geocoder::class)
    class HangzhouGeocoder {
        /**
         * Ignores the coordinates and maxResults, and always returns a list with exactly one
         * address.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.CHINA).apply {
                setAddressLine(0, "浙江省杭州市西湖区文三路90号")
                adminArea = "浙江省"
                locality = "杭州市"
                subLocality = "西湖区"
                thoroughfare = "文三路"
                subThoroughfare = "90号"
            })
    }

    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Starts at the current wall time, so the timestamps of simulated fixes follow real time.
     */
    private var clock = System.currentTimeMillis()

    /** a fix 10 s after the last one (the client asks for one every 2 s at most) */
    private fun fix(latitude: Double) {
        clock += 10_000
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 120.1
            time = clock
            // Converts the same clock from milliseconds to nanoseconds, so both timestamps of the
            // fix agree.
            elapsedRealtimeNanos = clock * 1_000_000
        })
    }

    /**
     * Null while the call has no answer yet, so waitUntil can keep polling.
     */
    private fun latitude(page: Page, callbackId: String) = page.answer(callbackId)?.json?.getDouble("latitude")

    @Test
    fun requestLocationAnswersOneFixOnceOrEveryFixUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val page = Page.open()
        // With once set to 0, only the first fix is answered. The fix at 30.2 below leaves cb0 at
        // 30.1.
        page.call("request_location", """{"once":0}""")
        fix(30.1)
        waitUntil { latitude(page, "cb0") == 30.1 }
        val answer = page.answer("cb0")!!.json
        assertEquals(120.1, answer.getDouble("longitude"), 0.0)
        assertEquals("浙江省杭州市西湖区文三路90号", answer.getString("address"))
        // The address parts are read in order and joined, giving 浙江省/杭州市/西湖区/文三路/90号.
        assertEquals("浙江省/杭州市/西湖区/文三路/90号",
            listOf("province", "city", "district", "street", "streetNum").joinToString("/") { answer.getString(it) })
        fix(30.2)
        Thread.sleep(200)
        assertEquals(30.1, latitude(page, "cb0"))

        // a pause and resume of the screen keeps the client
        page.controller.pause().resume()
        // With once set to 1, every fix updates cb1 until stop_location is called.
        page.call("request_location", """{"once":1}""")
        for (latitude in listOf(30.3, 30.4)) {
            fix(latitude)
            waitUntil { latitude(page, "cb1") == latitude }
        }
        assertEquals("停止定位", page.call("stop_location")!!.json.getString("msg"))
        fix(30.5)
        Thread.sleep(200)
        // stop_location is the third call, so it answers under cb2. The fix at 30.5 does not
        // replace that answer.
        assertEquals("停止定位", page.answer("cb2")!!.json.getString("msg"))
    }

    @Test
    fun continuousLocationGrantedAtTheDialogRunsInTheBackground() {
        val page = Page.open()
        // No permission has been granted yet, so the call gives no answer and requests the
        // permission first.
        assertNull(page.call("request_location", """{"once":1}"""))
        val request = shadowOf(page.activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Continuous location after the grant posts notification 8001 before any fix arrives.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(8001))
        fix(30.6)
        waitUntil { latitude(page, "cb0") == 30.6 }
    }

    @Test
    fun aDeniedPermissionOrNoLocationSourceAnswersTheError() {
        val page = Page.open()
        assertNull(page.call("request_location"))
        val request = shadowOf(page.activity).lastRequestedPermission
        // Only fine location is requested.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val answer = page.answer("cb0")!!
        // A denial answers with status -1, code 2000 and the message that location permission is
        // forbidden.
        assertEquals(-1, answer.status)
        assertEquals(2000, answer.json.getInt("code"))
        assertEquals("定位权限被禁止", answer.json.getString("msg"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLocationEnabled(false)
        // With location turned off, the answer under cb1 has code 2001 and a failure message
        // carrying error code 13.
        page.call("request_location")
        waitUntil { page.answer("cb1") != null }
        assertEquals(2001, page.answer("cb1")!!.json.getInt("code"))
        assertTrue(page.answer("cb1")!!.json.getString("msg").startsWith("定位失败，错误码:13"))
    }
}
