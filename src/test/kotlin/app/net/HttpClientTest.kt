/*
 * Runs the shared HttpClient singleton against a MockWebServer bound to loopback. Each api() call
 * points the client's base URL at the server's /api/ path and builds a Retrofit service from Api.
 * Api covers four return shapes: an ApiResult around an object, an ApiResult around a list, a bare
 * JSON object, and a String made by a converter named in ResultConverter. Bodies are queued with
 * answer() before the call that takes them, and the server hands them out in order, so counted
 * takeRequest() calls reach a given request. errorText reproduces how a failed result becomes user
 * text. The singleton keeps its base URL between calls, and the 904 case depends on that.
 */
package app.net

import app.main.net.ResultConverter
import app.result.ApiResult
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Converter
import retrofit2.http.GET

/** The app's HttpClient as WebArkApplication sets it up, against a local server. */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    /**
     * The JSON bodies below carry name and count, and these two fields receive them.
     */
    class Item(val name: String, val count: Int)

    /**
     * Reads the whole body as text and puts the prefix in front. The prefix comes from arg0 of the
     * ResultConverter annotation, so custom() returns "custom:" followed by the body.
     */
    class PrefixConverter(private val prefix: String) : Converter<ResponseBody, String> {
        override fun convert(value: ResponseBody): String = prefix + value.string()
    }

    /**
     * item and items expect the wrapped form with result, message and data. plain expects the
     * object itself with no wrapper. custom bypasses JSON through PrefixConverter.
     */
    interface Api {
        @GET("item") suspend fun item(): ApiResult<Item>
        @GET("items") suspend fun items(): ApiResult<List<Item>>
        @GET("plain") suspend fun plain(): Item
        @ResultConverter(PrefixConverter::class, arg0 = "custom:")
        @GET("custom") suspend fun custom(): String
    }

    /**
     * Port 0 lets the system pick a free port. JUnit makes a new instance per test, so each test
     * gets its own server, shut down in stop().
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }

    private fun api(): Api {
        // The base URL is reset on every call because the singleton outlives a single request and
        // the 904 case moves it elsewhere. The service is built after the reset.
        HttpClient.instance.resetBaseUrl(server.url("/api/").toString())
        return HttpClient.instance.getService(Api::class.java)
    }

    /**
     * Each queued body answers exactly one request, first queued first served.
     */
    private fun answer(body: String) = server.enqueue(MockResponse().setBody(body))

    /** What BaseRequest does with a result: the processor, then the message for its error. */
    private fun errorText(result: ApiResult<*>): String = try {
        // A passing result comes back unchanged from the processor, so reaching the next line
        // means no ApiException was thrown.
        HttpClient.instance.getResponseProcessor()(result)
        "passed"
    } catch (e: ApiException) {
        // Turns the exception's code and message into the text a user would see.
        HttpClient.instance.getMessageProcessor()(e.code, e.errorMessage)
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun apiResultIsParsedIntoItsValue() = runBlocking {
        // result 1 is the success code here, so data is parsed into an Item and value is filled.
        answer("""{"result":1,"message":"ok","data":{"name":"a","count":2}}""")
        val result = api().item()
        assertEquals(1, result.code)
        assertEquals("a", result.value!!.name)
        assertEquals(2, result.value!!.count)
        assertEquals(result, HttpClient.instance.getResponseProcessor()(result))

        answer("""{"result":1,"data":[{"name":"b","count":3}]}""")
        assertEquals("b", api().items().value!![0].name)
        // The first takeRequest consumes the /api/item request from above, so the second one is
        // the items call.
        server.takeRequest()
        assertEquals("/api/items", server.takeRequest().path)
    }

    @Test
    fun failedResultsGiveTheErrorMessagesText() = runBlocking {
        // Code 901 leaves value null and puts the data string into detail. Its text is the fixed
        // session message, not the "expired" from the body.
        answer("""{"result":901,"message":"expired","data":"d"}""")
        val session = api().item()
        assertNull(session.value)
        assertEquals("d", session.detail)
        assertEquals("会话异常，请重新登录", errorText(session))

        answer("""{"result":0,"message":"库存不足"}""")
        assertEquals("库存不足", errorText(api().item()))
        answer("""{"result":7}""")
        assertEquals("错误码 7", errorText(api().item()))

        // 904: the message is the base URL of the other environment, used from then on
        val other = server.url("/other/").toString()
        // The message carries the other base URL. The processor switches the client to it while
        // returning the fixed text asserted here.
        answer("""{"result":904,"message":"$other"}""")
        assertEquals("请用其他环境登录", errorText(api().item()))
        answer("""{"result":1,"data":{"name":"c","count":1}}""")
        // Calls getService directly instead of api(), so the URL set by the 904 answer is not
        // overwritten.
        HttpClient.instance.getService(Api::class.java).item()
        // The four earlier calls in this test (901, the message, code 7, 904) come out first,
        // leaving this call's request, which went to /other/item.
        repeat(4) { server.takeRequest() }
        assertEquals("/other/item", server.takeRequest().path)
    }

    @Test
    fun resultConverterAnnotationAndPlainTypes() = runBlocking {
        // The body is plain text, not JSON, so only the converter named by the annotation can turn
        // it into "custom:body".
        answer("body")
        assertEquals("custom:body", api().custom())
        answer("""{"name":"p","count":5}""")
        assertEquals(5, api().plain().count)
    }

    @Test
    fun requestCallbacksFinishAfterSuccess() {
        val seen = mutableListOf<String>()
        // The executor returns an empty ApiResult without any network call, so schedule() only
        // drives the callbacks.
        val request = object : BaseRequest<String>() {
            override fun createExecutor(cached: Boolean): suspend CoroutineScope.(((IResponse<String>) -> Unit)?) -> IResponse<String> =
                { ApiResult<String>() }
        }
        request.callbacks["ui"] = object : BaseRequest.RequestCallback<String> {
            override fun onStart(request: BaseRequest<String>) { seen += "start" }
            override fun onSuccess(response: IResponse<String>) { seen += "success" }
            override fun onError(e: Throwable?) { seen += "error" }
            override fun onFinish() { seen += "finish" }
        }
        request.schedule()
        // Runs what schedule() posted to the main looper before the order is checked. The expected
        // sequence is start, success, finish, with no error call.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("start", "success", "finish"), seen)
    }
}
