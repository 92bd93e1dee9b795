/*
 * Starts the Weex engine, registers the app's three native modules under the names JS pages and
 * getModule look up, and keeps two statics shared across the app. One is the most recently resumed
 * activity, kept current by a lifecycle callback. The other is the page's WXSDKInstance, which
 * stays null until MainActivity fills it in.
 */
package cn.mirevio.client;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.mirevio.client.extend.module.PhoneInfoModule;
import cn.mirevio.client.extend.module.ShareModule;
import cn.mirevio.client.extend.module.UpgradeModule;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;

public class WXApplication extends Application {

    /**
     * Set on every resume and never cleared on pause or destroy. It holds the last resumed
     * activity, or null before the first resume.
     */
    public static Activity currentActivity = null;
    /**
     * Written by MainActivity.onCreate; the tests and PageExample get modules through it, so it
     * must be set before any module lookup.
     */
    public static WXSDKInstance wxsdkInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        WXSDKEngine.initialize(this);
        // These strings are the module names callers use; renaming one breaks every lookup by the
        // old name.
        WXSDKEngine.registerModule("phoneInfo", PhoneInfoModule.class);
        WXSDKEngine.registerModule("share", ShareModule.class);
        WXSDKEngine.registerModule("upgrade", UpgradeModule.class);

        //记录当前显示的activity
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
