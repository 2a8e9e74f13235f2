/*
 * Wraps android.util.Log with two gates: a fixed level threshold and a developer switch that
 * starts off. A message is written only when its level is at or above LOGLEVEL and
 * setDeveloper(true) has been called. With LOGLEVEL at Log.DEBUG, LOG_VERBOSE is false, so v
 * writes nothing, while d, i, w and e log once developer mode is on.
 */
package com.dalledor.apps.iform.core.util;

import android.util.Log;

public class ZLog {

    private static int LOGLEVEL = Log.DEBUG;

    /**
     * Each flag is computed once when the class loads, so changing LOGLEVEL later would not update
     * them.
     */
    private static boolean LOG_VERBOSE = LOGLEVEL <= Log.VERBOSE;
    private static boolean LOG_DEBUG = LOGLEVEL <= Log.DEBUG;
    private static boolean LOG_INFO = LOGLEVEL <= Log.INFO;
    private static boolean LOG_WARN = LOGLEVEL <= Log.WARN;
    private static boolean LOG_ERROR = LOGLEVEL <= Log.ERROR;

    private static boolean developer = false;

    public static void setDeveloper(boolean d) {
        developer = d;
    }

    public static void v(String tag, String msg) {
        if (LOG_VERBOSE && developer) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_DEBUG && developer) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_INFO && developer) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_WARN && developer) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_ERROR && developer) {
            Log.e(tag, msg);
        }
    }
}
