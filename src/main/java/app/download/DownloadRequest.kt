package app.download

import app.net.ApiException
import app.net.BaseRequest
import app.net.HttpClient
import app.net.Result
import java.io.IOException
import java.io.InputStream
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Downloads url into a file from fileFactory and returns a Payload holding the file path, calling
 * progressListener with (downloaded, total, done) as bytes arrive.
 */
class DownloadRequest(val url:String, val fileFactory: FileStore, val progressListener:((downloaded:Long, total:Long, done:Boolean)->Unit)?):BaseRequest<Payload>(){
    /**
     * Events passed from the download flow to its collector; a plain DownloadEvent instance stands
     * for "no final outcome yet".
     */
    open class DownloadEvent{
        class Progress(val downloaded:Long, val total:Long, val done:Boolean):DownloadEvent()
        class Completed(var filepath:String):DownloadEvent()
        class Failure(val code:Int, message:String, val exception: Exception):DownloadEvent()
    }
    /**
     * Volatile because cancel() may run on another thread while the flow on Dispatchers.IO reads
     * it before the request, after the response, before opening the file and once per chunk.
     */
    @Volatile  var cancelled = false
    /**
     * Set true by schedule and false only when a Completed event is collected.
     */
    var attached:Boolean = false


    /**
     * Keeps at most two decimals and truncates toward zero, so 1.239 formats as "1.23".
     */
    private val speedFormat = DecimalFormat("0.##").apply {
        roundingMode = RoundingMode.FLOOR
    }

    override fun cancel(){
        super.cancel()
        cancelled = true
    }

    /**
     * Runs the download flow on Dispatchers.IO, keeps only its last outcome event, turns that into
     * a FetchResult, then hands it to processResponse and successCallback and returns it.
     */
    override fun createExecutor(useCache: Boolean): suspend CoroutineScope.(((Result<Payload>) -> Unit)?) -> Result<Payload> = {
        result ->
        var lastEvent: DownloadEvent = DownloadEvent()
        flow{
            // Each cancellation check emits a Failure with code 1024 and its own message, then
            // ends the flow.
            if(cancelled) {
                emit(DownloadEvent.Failure(1024, "取消下载1", ApiException(1024, "取消下载1")))
                return@flow
            }
            val requestTime = System.currentTimeMillis()
            val response = HttpClient.instance.getApiService().fetch(url)
            if(cancelled) {
                // The try/finally below has not been entered yet, so the body must be closed here.
                response.body()?.close()
                emit(DownloadEvent.Failure(1024, "取消下载2", ApiException(1024, "取消下载2")))
                return@flow
            }
            // A non-successful status or a missing body becomes a Failure carrying the HTTP code
            // and message.
            if (!response.isSuccessful || response.body() == null) {
                emit(DownloadEvent.Failure(response.code(),response.message(),ApiException(response.code(), response.message(), null)))
                return@flow
            }

            val body = response.body()!!
            val contentLength = body.contentLength()
            var inputStream: InputStream? = null
            var sink: FileSink? = null
            var fileName = ""
            var exception:Exception? = null
            try {
                if(cancelled) {
                    emit(DownloadEvent.Failure(1024, "取消下载3", ApiException(1024, "取消下载3")))
                    return@flow
                }
                fileName = fileFactory.fileNameFromUrl(url)
                // Bytes go to a ".tmp" sink, and the real file name is used only after moveTo
                // succeeds.
                sink = fileFactory.openSink("$fileName.tmp")
                inputStream = body.byteStream()
                val buffer = ByteArray(4096)
                var downloaded = 0L
                var progressCount=0
                var start = System.currentTimeMillis()
                var bytes: Int
                // The loop stops when read returns 0 or less; a cancel breaks out and leaves the
                // temp data unmoved.
                while (inputStream.read(buffer).also { bytes = it } > 0) {
                    if(cancelled) {
                        break
                    }
                    sink.write(buffer, 0, bytes)
                    downloaded += bytes
                    progressCount++
                    // report progress every 100 chunks
                    if(progressCount==100) {
                        var now = System.currentTimeMillis()
                        val costTime = now - start
                        emit(DownloadEvent.Progress(downloaded,contentLength,false))
                        "write byte $downloaded/$contentLength , speed ${formatSpeed(downloaded, costTime)}"
                        progressCount=0
                    }
                }

                if(!cancelled)
                    // The final progress event reports contentLength as both downloaded and total.
                    emit(DownloadEvent.Progress(contentLength, contentLength, true))
                if(!cancelled) {
                    sink?.flush()
                    val file = fileFactory.getFile(fileName)
                    // A false result from moveTo is reported as a Failure wrapping an IOException,
                    // not thrown.
                    val isSuccess = sink.moveTo(file)
                    if(isSuccess)
                        emit(DownloadEvent.Completed(file.path))
                    else {
                        val ioException = IOException("rename to file ${file.path} failed!!")
                        emit(DownloadEvent.Failure(1024,"下载失败",ApiException(1024,"下载失败：${ioException.message}",ioException)))
                    }
                }else
                    emit(DownloadEvent.Failure(1024, "取消下载4", ApiException(1024, "取消下载4")))
            }catch(ex:Exception){
                ex.printStackTrace()
                // The exception is only stored here and is emitted after finally, so the streams
                // are already closed when the Failure goes out.
                exception = ex

            }
            finally {
                // Runs on success, failure and the early cancel return, so both streams and the
                // body are always closed.
                sink?.close()
                inputStream?.close()
                body.close()
            }
            if(exception!=null) {
                val apiException = ApiException(1024, "下载错误：${exception.message}", exception)
                emit(DownloadEvent.Failure(apiException.code, apiException.message ?: "", apiException))
            }
        }.flowOn(Dispatchers.IO).collect {
            // progress goes to the listener; only the final outcome is kept
            lastEvent = when (it) {
                is DownloadEvent.Progress -> {
                    // Progress is forwarded on the collector's context and resets lastEvent, so
                    // only a Completed or Failure emitted last decides the result.
                    progressListener?.invoke(it.downloaded,it.total,it.done)
                    DownloadEvent()
                }
                is DownloadEvent.Completed -> {
                    attached=false
                    it
                }
                is DownloadEvent.Failure -> it
                else -> DownloadEvent()
            }
        }
        lastEvent.run {
            // Completed maps to success with code 1 and the file path. Failure keeps its code and
            // exception. Anything else, such as a flow that ended with only progress, gives
            // failure with code 1024.
            val response:Result<Payload> = when(this){
                    is DownloadEvent.Completed -> {
                        FetchResult(true, 1, null).apply {
                            val payload = Payload(this@run.filepath)
                            setBody(payload)
                        }
                    }
                    is DownloadEvent.Failure -> FetchResult(false,this.code, this.exception)
                    else -> FetchResult(false, 1024, null)

            }
            processResponse(response)
            // successCallback receives the result whether or not the download succeeded.
            successCallback?.invoke(response)
            response
        }

    }

  override fun schedule(scope: CoroutineScope) {
    super.schedule(scope)
    attached=true
  }
    /**
     * Divides bytes by milliseconds and then by 1000 before formatting. For example, 2,000,000
     * bytes over 1000 ms gives 2000 / 1000 = 2, which formats as "2m/s".
     */
    private fun formatSpeed(bytes: Long, millis: Long): String {
        speedFormat.roundingMode = RoundingMode.FLOOR
        return speedFormat.format(bytes.toDouble() / millis.toDouble() / 1000) + "m/s"
    }

}
