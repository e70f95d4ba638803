/*
 * Wraps android.util.Log so every message can carry a thread prefix, with debug and verbose output
 * switched on or off by DmGlobalDefinitions.DEBUG_MODE. Error, warning and info calls always reach
 * Log, while d, v and logStackTrace write nothing unless that flag is true.
 */
package com.meldevik.log;

import android.util.Log;

/**
 * 日志输出
 */
public class DmLog   {

    public static boolean debugMode;

    /**
     * When DEBUG_MODE is on, the prefix shows the thread name and id, for example "[main-1]";
     * otherwise it is empty and messages pass through unchanged.
     */
    public static String getPrefix() {
        if (!DmGlobalDefinitions.DEBUG_MODE) {
            return "";
        }

        return "[" + Thread.currentThread().getName() + "-"+Thread.currentThread().getId()+ "]";
    }

    public static void e(String tag, String message) {
        Log.e(tag, getPrefix() + message);
    }

    public static void e(String tag, String message, Exception e) {
        Log.e(tag, getPrefix() + message, e);
    }

    public static void w(String tag, String message, Exception e) {
        Log.w(tag, getPrefix() + message, e);
    }

    public static void w(String tag, String message) {
        Log.w(tag, getPrefix() + message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, getPrefix() + message);
    }

    public static void d(String tag, String message) {
        if (DmGlobalDefinitions.DEBUG_MODE) {
            Log.d(tag, getPrefix() + message);
        }
    }

    public static void v(String tag, String message) {
        if (DmGlobalDefinitions.DEBUG_MODE) {
            Log.v(tag, getPrefix() + message);
        }
    }

    /**
     * Builds one verbose entry listing each frame of the current thread's stack, indented four
     * spaces per line, so the call path shows up as a single message.
     */
    public static void logStackTrace(String tag, String message) {
        if (!DmGlobalDefinitions.DEBUG_MODE)
            return;
        StringBuilder buffer = new StringBuilder(getPrefix() + message + " stacktrace:\n");
        for(StackTraceElement element : Thread.currentThread().getStackTrace()){
            buffer.append("    " + element + "\n");
        }
        Log.v(tag, buffer.toString());
    }
}
