/*
 * Stand-in for Tencent Mars xlog's static Log facade: forwards each call to the Xlog set by setLogImp.
 */
package com.tencent.mars.xlog;

public class Log {
    private static Xlog logImp;

    public static void setLogImp(Xlog imp) {
        logImp = imp;
    }

    public static void appenderFlush() {
        // every line is written through at once; nothing is buffered
    }

    public static void v(String tag, String msg) { write('V', tag, msg); }

    public static void d(String tag, String msg) { write('D', tag, msg); }

    public static void i(String tag, String msg) { write('I', tag, msg); }

    public static void w(String tag, String msg) { write('W', tag, msg); }

    public static void e(String tag, String msg) { write('E', tag, msg); }

    private static void write(char level, String tag, String msg) {
        if (logImp != null) {
            logImp.write(level, tag, msg);
        }
    }
}
