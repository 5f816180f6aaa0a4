package app.download

import i.d0
import k.r
import k.y.d_2
import k.y.s
import k.y.t

interface DownloadApi {

    /**
     * Suspending, so it must be called from a coroutine or another suspend function.
     */
    @d_2
    @s
    suspend fun fetch(@t url: String): r<d0>

}
