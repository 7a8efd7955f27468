/*
 * Sends log output to android.util.Log only when Constants.isDebug is true; otherwise every
 * method, error-level ones included, does nothing. The overloads without a tag use LOGTAG, and
 * those with a Throwable pass it through so the stack trace is logged as well.
 */
package cn.vellara.driverapp.utils;

import android.util.Log;

import cn.vellara.driverapp.common.Constants;

public class DLog {

    /**
     * LOGTAG is public and not final, so changing it at runtime changes the tag of every later
     * call without a tag.
     */
    public static String LOGTAG = "Vellara";

    public static void d(String msg) {
        if (Constants.isDebug) {
            Log.d(LOGTAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Constants.isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String msg) {
        if (Constants.isDebug) {
            Log.i(LOGTAG, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (Constants.isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void w(String msg) {
        if (Constants.isDebug) {
            Log.w(LOGTAG, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Constants.isDebug) {
            Log.w(tag, msg);
        }
    }

    public static void e(String msg) {
        if (Constants.isDebug) {
            Log.e(LOGTAG, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Constants.isDebug) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Constants.isDebug) {
            Log.e(tag, msg, tr);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (Constants.isDebug) {
            Log.e(LOGTAG, msg, tr);
        }
    }

    public static void v(String msg) {
        if (Constants.isDebug) {
            Log.v(LOGTAG, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (Constants.isDebug) {
            Log.v(tag, msg);
        }
    }

}
