/*
 * Retrofit GET to a caller-supplied URL whose response body is streamed rather than buffered in
 * memory.
 */
package app.download

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadApi {

    @GET
    @Streaming
    suspend fun fetch(@Url url: String): Response<ResponseBody>

}
