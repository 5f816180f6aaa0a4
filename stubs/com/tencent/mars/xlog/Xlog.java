/*
 * Stand-in for Tencent Mars xlog (not served by any registry): a plain appender that writes each line, as
 * text, to <logDir>/<prefix>_yyyyMMdd.xlog and mirrors it to logcat when console output is on.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Xlog {
    private static String logDir;
    private static String prefix;
    private boolean console;

    public static void open(boolean isLoadLib, int level, int mode, String cacheDir, String logDir, String prefix, String pubKey) {
        Xlog.logDir = logDir;
        Xlog.prefix = prefix;
        new File(logDir).mkdirs();
    }

    public void setConsoleLogOpen(long instance, boolean open) {
        console = open;
    }

    synchronized void write(char level, String tag, String message) {
        if (console) {
            android.util.Log.println(android.util.Log.DEBUG, tag, message);
        }
        if (logDir == null) {
            return;
        }
        Date now = new Date();
        File file = new File(logDir, prefix + "_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".xlog");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
