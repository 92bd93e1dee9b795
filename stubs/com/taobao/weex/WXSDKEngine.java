/* A stand-in for the Weex SDK (no registry serves it here): only the members this app calls. */
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {

    static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();

    public static void initialize(Application application) {
        // In this stub initialize only stores the application, while Weex's initialize also sets
        // up its JS runtime.
        WXEnvironment.sApplication = application;
    }

    public static void registerModule(String moduleName, Class<? extends WXModule> moduleClass) {
        modules.put(moduleName, moduleClass);
    }
}
