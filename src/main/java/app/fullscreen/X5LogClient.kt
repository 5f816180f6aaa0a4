package app.fullscreen

import android.content.Context
import android.util.Log
import com.tencent.smtt.utils.TbsLogClient

class X5LogClient(context: Context) : TbsLogClient(context) {

    val tag = "X5LogClient"

    override fun d(s: String?, s1: String?) {
        super.d(s, s1)

    }

    override fun e(s: String?, s1: String?) {
        super.e(s, s1)
        // Only errors are also copied to the Android log, under the given tag, or "X5LogClient"
        // when the tag is null.
        Log.e(s ?: tag, s1)
    }

    override fun i(s: String?, s1: String?) {
        super.i(s, s1)

    }

    override fun v(s: String?, s1: String?) {
        super.v(s, s1)

    }

    override fun w(s: String?, s1: String?) {
        super.w(s, s1)

    }
}
