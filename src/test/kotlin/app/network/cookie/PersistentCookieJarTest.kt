/*
 * Checks cookie handling in two steps. First, the app's HttpClient stores cookies from one
 * response and sends the live ones with the next request. Second, a fresh PersistentCookieJar over
 * the same SharedPreferences restores only the cookie that has a lifetime. The three Set-Cookie
 * headers give a persistent cookie (Max-Age 3600), a session cookie, and one that expires at once
 * (Max-Age 0).
 */
package app.network.cookie

import app.net.HttpClient
import app.network.cookie.cache.CookieCacheImpl
import app.network.cookie.persist.SharedPrefsCookiePersistence
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistentCookieJarTest {
    @Test
    fun appClientKeepsCookiesAndPersistentOnesSurviveARestart() {
        val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
        server.enqueue(
            MockResponse().addHeader("Set-Cookie", "sid=abc; Max-Age=3600")
                .addHeader("Set-Cookie", "tmp=1").addHeader("Set-Cookie", "gone=x; Max-Age=0")
        )
        repeat(2) { server.enqueue(MockResponse()) }
        val url = server.url("/a").toString()
        // The first fetch receives the cookies and the second sends them.
        runBlocking { repeat(2) { HttpClient.instance.getApiService().fetch(url).body()!!.close() } }
        server.takeRequest()
        // The first request carried no cookies and is skipped. The second holds both live cookies
        // and not the expired one.
        assertEquals("sid=abc; tmp=1", server.takeRequest().getHeader("Cookie"))

        // a new jar over the same preferences, as the next start of the app builds it
        val jar = PersistentCookieJar(CookieCacheImpl(), SharedPrefsCookiePersistence(RuntimeEnvironment.getApplication()))
        // A plain OkHttpClient with only the new jar, whose cache starts empty. Anything sent must
        // come from persistence, which kept sid but not the session cookie tmp.
        OkHttpClient.Builder().cookieJar(jar).build().newCall(Request.Builder().url(url).build()).execute().close()
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"))
        server.shutdown()
    }
}
