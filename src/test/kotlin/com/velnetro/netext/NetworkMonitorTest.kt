/*
 * Robolectric tests send Retrofit calls through the shared HttpClient singleton to a local
 * MockWebServer. They then check the stored NetworkEntity records and what the list and detail
 * screens show. Recording happens off the calling path, so the helpers poll the database or the
 * list until the expected count appears. Row 0 of the list holds the newest record.
 */
package com.velnetro.netext

import android.widget.ListView
import android.widget.TextView
import app.net.HttpClient
import app.network.db.NetworkEntity
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Requests made through the app's OkHttp client land in the monitor database and screens. */
@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    /**
     * login sends a form field and find sends a query parameter, so both kinds of params reach the
     * monitor.
     */
    interface Api {
        @FormUrlEncoded @POST("login") suspend fun login(@Field("name") name: String): ResponseBody
        @GET("find") suspend fun find(@Query("q") q: String): ResponseBody
    }

    /**
     * The server starts during field initialization on loopback with a free port. JUnit creates a
     * new instance per test, so each test gets its own server, shut down in stop().
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }

    /**
     * Points the shared singleton client at this test's server before building the service from
     * it.
     */
    private fun api(): Api {
        HttpClient.instance.resetBaseUrl(server.url("/api/").toString())
        return HttpClient.instance.getService(Api::class.java)
    }

    /**
     * Reads every stored record, turning a null result into an empty list.
     */
    private fun stored(): List<NetworkEntity> =
        runBlocking { KMMonitorDataBase.getInstance().requestDao().getAll().orEmpty() }

    /**
     * Polls up to 500 times, 20 ms apart, idling the main looper before each check so posted
     * results run. It returns the first value that satisfies done and otherwise throws.
     */
    private fun <T> waitFor(value: () -> T, done: (T) -> Boolean): T {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            val current = value()
            if (done(current)) return current
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Builds the row view through the adapter with no recycled view and reads one TextView's text.
     */
    private fun ListView.text(row: Int, id: Int) =
        adapter.getView(row, null, this).findViewById<TextView>(id).text.toString()

    @After
    fun stop() = server.shutdown()

    @Test
    fun requestIsListedDetailedRefreshedAndCleared() {
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"ok":true}"""))
        runBlocking { api().login("张三").close() }
        // Waits for the record to be written before opening the screen, so the list loads exactly
        // one row.
        waitFor({ stored() }) { it.size == 1 }

        val screen = Robolectric.buildActivity(AlgalonActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.listview_algalon)
        waitFor({ list.count }) { it == 1 }
        val url = server.url("/api/login").toString()
        // The row text is the method, two spaces, then the full URL.
        assertEquals("POST  $url", list.text(0, R.id.tv_url_item_algalon))
        assertEquals("200", list.text(0, R.id.tv_code_item_algalon))
        assertEquals("name=张三", list.text(0, R.id.tv_params_item_algalon))

        // Clicking row 0 starts the detail screen, and that started intent is replayed to build
        // it.
        shadowOf(list).performItemClick(0)
        val intent = shadowOf(screen).nextStartedActivity
        val detail = Robolectric.buildActivity(NetworkDetailActivity::class.java, intent).setup().get()
        fun field(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals("Url:$url", field(R.id.tv_url_detail))
        assertEquals("Method:POST", field(R.id.tv_method_detail))
        assertEquals("Status Code:200", field(R.id.tv_statuscode_detail))
        assertEquals("""{"ok":true}""", field(R.id.tv_responsebody_detail))
        assertTrue(field(R.id.tv_header2_detail).contains("Content-Type"))

        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        // A 500 makes the suspend call throw, since Retrofit raises HttpException for non-2xx
        // responses; runCatching swallows it, and the call is still recorded.
        runBlocking { runCatching { api().find("a b") } }
        waitFor({ stored() }) { it.size == 2 }
        // Refresh reloads from the database, and the new 500 record appears as row 0.
        shadowOf(screen).clickMenuItem(R.id.menu_refresh)
        waitFor({ list.count }) { it == 2 }
        assertEquals("500", list.text(0, R.id.tv_code_item_algalon))
        // Query parameters are listed as JSON with the space decoded.
        assertEquals("""{"q":"a b"}""", list.text(0, R.id.tv_params_item_algalon))

        // Clear empties the list immediately, while the database delete is only awaited
        // afterwards.
        shadowOf(screen).clickMenuItem(R.id.menu_clear)
        assertEquals(0, list.count)
        waitFor({ stored() }) { it.isEmpty() }
    }

    @Test
    fun failedCallIsStillRecorded() {
        val api = api()
        // Shutting the server down before the call makes the connection fail.
        server.shutdown()
        runBlocking { runCatching { api.find("x") } }
        val record = waitFor({ stored() }) { it.isNotEmpty() }.single()
        assertEquals("GET", record.method)
        // With no response received, requestCode is 0 and the exception text is stored as
        // responseBody.
        assertEquals(0, record.requestCode)
        assertTrue(record.responseBody, record.responseBody.contains("ConnectException"))
    }
}
