// Stand-in for the Matisse image picker (com.zhihu.matisse), members called by this app only.
// The plain picker (MatisseActivity) uses the mime types, theme and maxSelectable; the other settings are kept.
package com.zhihu.matisse

import android.content.Intent
import com.zhihu.matisse.engine.ImageEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.ui.MatisseActivity

class SelectionCreator internal constructor(private val matisse: Matisse, private val mimeTypes: Set<MimeType>) {
    private var themeId = 0
    private var maxSelectable = 1
    private var capture = false
    private var captureStrategy: CaptureStrategy? = null
    private var showSingleMediaType = false
    private var countable = false
    private var originalEnable = false
    private var maxOriginalSize = 0
    private var imageEngine: ImageEngine? = null

    fun capture(enable: Boolean) = apply { capture = enable }
    fun captureStrategy(strategy: CaptureStrategy) = apply { captureStrategy = strategy }
    fun showSingleMediaType(single: Boolean) = apply { showSingleMediaType = single }
    fun theme(themeId: Int) = apply { this.themeId = themeId }
    fun countable(countable: Boolean) = apply { this.countable = countable }
    /**
     * Accepts any value, whereas the real Matisse throws IllegalArgumentException when
     * maxSelectable is below one; here 0 or less reaches the picker, where no item can stay
     * checked.
     */
    fun maxSelectable(maxSelectable: Int) = apply { this.maxSelectable = maxSelectable }
    fun originalEnable(enable: Boolean) = apply { originalEnable = enable }
    fun maxOriginalSize(size: Int) = apply { maxOriginalSize = size }
    fun imageEngine(engine: ImageEngine) = apply { imageEngine = engine }

    fun forResult(requestCode: Int) {
        val intent = Intent(matisse.activity, MatisseActivity::class.java)
        intent.putExtra(MatisseActivity.EXTRA_THEME, themeId)
        intent.putExtra(MatisseActivity.EXTRA_MAX_SELECTABLE, maxSelectable)
        intent.putExtra(MatisseActivity.EXTRA_EXTENSIONS, ArrayList(mimeTypes.flatMap { it.extensions }))
        matisse.activity.startActivityForResult(intent, requestCode)
    }
}
