// Stand-in for the Matisse image picker (com.zhihu.matisse), members called by this app only.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import com.zhihu.matisse.ui.MatisseActivity

class Matisse private constructor(val activity: Activity) {

    fun choose(mimeTypes: Set<MimeType>): SelectionCreator {
        return SelectionCreator(this, mimeTypes)
    }

    companion object {
        fun from(activity: Activity): Matisse {
            return Matisse(activity)
        }

        /** the absolute paths the picker returned */
        fun obtainPathResult(data: Intent): List<String> {
            return data.getStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH) ?: emptyList()
        }
    }
}
