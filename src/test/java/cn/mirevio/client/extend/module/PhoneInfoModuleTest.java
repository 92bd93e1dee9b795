/*
 * Checks PhoneInfoModule through the instance registered as phoneInfo. Device state is set on
 * Robolectric shadows before each call, and results are read from Got callbacks, started intents,
 * the cache folders or the analytics SDK's log. Every test starts from the fresh MainActivity that
 * AppTest builds.
 */
package cn.mirevio.client.extend.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import cn.mirevio.client.AppTest;
import cn.mirevio.client.MainActivity;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

public class PhoneInfoModuleTest extends AppTest {

    @Test
    public void getPhoneInfoGivesDeviceStateAndManifestValues() throws Exception {
        // Notifications off and a connected wifi network as the active one, so the flags expected
        // below are "0" and "1".
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Got got = new Got();
        ((PhoneInfoModule) module("phoneInfo")).getPhoneInfo(got);

        // The callback's first value is a map, and every entry is compared as a string, flags
        // included.
        Map<?, ?> info = (Map<?, ?>) got.values.get(0);
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals("0", info.get("notification"));
        assertEquals("1", info.get("wifi"));
        // These version, package and channel expectations are fixed, so changing the build's
        // values means changing these lines too.
        assertEquals("1", info.get("versionCode"));
        assertEquals("1.0", info.get("versionName"));
        assertEquals("cn.mirevio.client", info.get("packageName"));
        assertEquals("official", info.get("channel"));
    }

    @Test
    public void quitAPPFinishesTheCurrentActivity() throws Exception {
        ((PhoneInfoModule) module("phoneInfo")).quitAPP();
        // The current activity is this one, since AppTest resumed it last.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartAPPStartsTheLaunchIntentOnTop() throws Exception {
        ((PhoneInfoModule) module("phoneInfo")).restartAPP();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The flag is tested by mask, so other flags may be set as well.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void getCacheSizeCountsBothCacheDirsNestedFoldersIncluded() throws Exception {
        fillBothCaches();
        Got got = new Got();
        ((PhoneInfoModule) module("phoneInfo")).getCacheSize(got, null);
        // 3 bytes in cache/a/b plus 5 in the external cache give 8. Skipping the nested folder
        // would give 5, and skipping the external dir would give 3.
        assertEquals(8L, got.values.get(0));
    }

    @Test
    public void clearCacheEmptiesBothCacheDirsAndKeepsThem() throws Exception {
        fillBothCaches();
        PhoneInfoModule phoneInfo = module("phoneInfo");
        Got got = new Got();
        phoneInfo.clearCache(got, null);
        // Exactly one callback call; its value is not checked.
        assertEquals(1, got.values.size());
        // list() gives null for a missing folder, so these lines also fail if the dirs themselves
        // were deleted.
        assertEquals(0, activity.getCacheDir().list().length);
        assertEquals(0, activity.getExternalCacheDir().list().length);
    }

    @Test
    public void analyticsEventReachesUmeng() throws Exception {
        PhoneInfoModule phoneInfo = module("phoneInfo");
        // Only the SDK's reaction is checked, not what the event carries.
        assertUmengHandles(() -> phoneInfo.analyticsEvent("share", Collections.singletonMap("type", "weixin")));
    }

    @Test
    public void analyticsEventValueReachesUmeng() throws Exception {
        PhoneInfoModule phoneInfo = module("phoneInfo");
        assertUmengHandles(() -> phoneInfo.analyticsEventValue("read", Collections.singletonMap("page", "home"), 30));
    }

    @Test
    public void openURLStartsTheBrowserAsANewTask() throws Exception {
        ((PhoneInfoModule) module("phoneInfo")).openURL("http://127.0.0.1:8000/page.html");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1:8000/page.html", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** 3 bytes in a nested folder of the cache dir, 5 in the external cache dir. */
    private void fillBothCaches() throws Exception {
        // mkdirs makes both levels, so the file sits two folders deep.
        File nested = new File(activity.getCacheDir(), "a/b");
        nested.mkdirs();
        Files.write(new File(nested, "c.bin").toPath(), new byte[3]);
        Files.write(new File(activity.getExternalCacheDir(), "d.bin").toPath(), new byte[5]);
    }

    /** In debug mode the SDK logs under its own tag each event it handles (offline here: "network is unavailable"). */
    private static void assertUmengHandles(Runnable call) throws Exception {
        // Switched on here because debug logging is what the check counts.
        MobclickAgent.setDebugMode(true);
        int before = ShadowLog.getLogsForTag("MobclickAgent").size();
        call.run();
        // The log entry may come after the call returns, so this polls every 100 ms for up to 5 s
        // until the count grows.
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("MobclickAgent").size() == before; i++) {
            Thread.sleep(100);
        }
        // Exactly one new entry. None means the event never reached the SDK, and more would mean
        // something else was logged too.
        assertEquals(before + 1, ShadowLog.getLogsForTag("MobclickAgent").size());
    }
}
