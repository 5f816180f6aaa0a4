/*
 * Passes X5 SDK log output on to TbsLogClient at every level; errors are also written to Android's
 * Log.e, under the incoming tag or, when that is null, this class's tag X5LogClient.
 */
package app.fullscreen

import android.content.Context
import android.util.Log
import com.tencent.smtt.utils.TbsLogClient

class X5LogClient(context: Context) : TbsLogClient(context) {

    val tag = "X5LogClient"

    override fun d(tag: String?, msg: String?) {
        super.d(tag, msg)

    }

    override fun e(tag: String?, msg: String?) {
        super.e(tag, msg)
        Log.e(tag ?: this.tag, msg)
    }

    override fun i(tag: String?, msg: String?) {
        super.i(tag, msg)

    }

    override fun v(tag: String?, msg: String?) {
        super.v(tag, msg)

    }

    override fun w(tag: String?, msg: String?) {
        super.w(tag, msg)

    }
}
