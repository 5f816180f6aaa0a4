package app.ui.text

/**
 * 0 is treated as no resource, so the block is skipped.
 */
object ResourceUtils {
    /** Calls [block] with [res] unless it is 0. */
    fun invokeIfNonZero(res: Int, block: (Int) -> Unit) {
        if (res != 0) {
            block(res)
        }
    }
}
