/* A stand-in for the Weex SDK (no registry serves it here): only the members this app calls. */
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {

    public static void e(String msg, Throwable e) {
        Log.e("weex", msg, e);
    }
}
