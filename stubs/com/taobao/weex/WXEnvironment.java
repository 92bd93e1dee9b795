/* A stand-in for the Weex SDK (no registry serves it here): only the members this app calls. */
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {

    static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
