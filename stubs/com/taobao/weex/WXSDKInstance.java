/* A stand-in for the Weex SDK (no registry serves it here): only the members this app calls. */
package com.taobao.weex;

import android.content.Context;

import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class WXSDKInstance {

    private final Context mContext;
    private final Map<String, WXModule> mModules = new HashMap<>();

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** The page's instance of the module registered under that name, as the bridge hands JS calls to it. */
    public WXModule getModule(String moduleName) throws ReflectiveOperationException {
        WXModule module = mModules.get(moduleName);
        if (module == null) {
            module = WXSDKEngine.modules.get(moduleName).getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = this;
            mModules.put(moduleName, module);
        }
        return module;
    }
}
