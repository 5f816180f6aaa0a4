/*
 * Backs the Logger interface with the Mars xlog library. create opens xlog with folders under the
 * external cache, installs the Xlog instance as the static Log implementation, and returns a
 * logger whose methods call that static Log with their own tag.
 */
package app.logger.xlog

import android.content.Context
import app.logger.Logger
import com.tencent.mars.xlog.Log
import com.tencent.mars.xlog.Xlog

class XlogLogger(private val tag: String) :Logger {
    companion object XlogFactory {
        @JvmStatic
        private var  TAG:String = "AppLog";

        fun create(context: Context, tag: String, debug: Boolean): Logger {
            setTag(tag)
            val baseDir = getLogDir(context)
            val xlogDir = "$baseDir/xlog"
            val cacheDir = "$baseDir/xlog/cache"
            val xlog = Xlog()
            if(debug){
                // Debug and release differ only in the level argument, 0 versus 2, and in whether
                // console output is turned on.
                com.tencent.mars.xlog.Xlog.open(true, 0, 0, cacheDir, xlogDir, tag, null)
                xlog.setConsoleLogOpen(0,true);
            }else{
                com.tencent.mars.xlog.Xlog.open(true, 2, 0, cacheDir, xlogDir, tag, null)
                xlog.setConsoleLogOpen(0,false);
            }
            // Static Log calls reach xlog only after this runs, so the instance methods depend on
            // create having been called.
            Log.setLogImp(xlog);
            return XlogLogger(tag)
        }
        fun getLogDir(context: Context):String{
            // Needs an available external cache directory; when externalCacheDir returns null,
            // this throws NullPointerException.
            val diskDir = context.externalCacheDir.path
            return "$diskDir/log"
        }
        fun setTag(tag:String){
            TAG = tag;
        }
        fun getTag():String{
            return TAG;
        }
    }

    override fun flush(){
        Log.appenderFlush();
    }

    override fun info(message: String) {
        Log.i(tag, message)
    }

    override fun error(message: String) {
        Log.e(tag, message)
    }

    override fun verbose(message: String) {
        Log.v(tag, message)
    }

    override fun debug(message: String) {
        Log.d(tag, message)
    }

    override fun errorWithThrowable(message: String, e: Throwable) {
        // Only the throwable's message reaches xlog; printStackTrace writes the stack trace to
        // standard error instead.
        Log.e(tag, "message:$message , error : ${e.message}")
        e.printStackTrace()
    }

    override fun warn(message: String) {
        Log.w(tag, message)
    }

    override fun onDestroy(){

    }
}
