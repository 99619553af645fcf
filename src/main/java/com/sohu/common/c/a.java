/*
 * Thin wrappers over android.util.Log: only d logs under the fixed tag, while c and e log under
 * the caller's tag.
 */
package com.sohu.common.c;

import android.util.Log;

/**
 * 日志工具，基于android.util.Log（c: info, d: warn, e: error）
 */
public class a {
    private static final String TAG = "common";

    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
