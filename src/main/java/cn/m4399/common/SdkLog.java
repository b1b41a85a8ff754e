/*
 * Static helpers that write verbose, debug and error messages to logcat, all under one fixed tag
 * so they can be filtered together.
 */
package cn.m4399.common;

import android.util.Log;

/**
 * SDK 日志，统一使用同一个 TAG 输出到 logcat。
 */
public class SdkLog {
    private static final String TAG = "m4399LoginSDK";

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
