/*
 * Base of the Robolectric tests. Before each test it builds and resumes MainActivity, which fills
 * WXApplication's static Weex instance, and uses up one download id so app downloads get id 1.
 * Subclasses then fetch modules by registered name, fake installed packages, and run non-UI module
 * methods on a worker thread. Callback values are collected with Got.
 */
package cn.mirevio.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Starts the app and its launcher page as Robolectric does from the manifest; the tests call its modules. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so WXApplication.currentActivity is this activity
        // when a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // download ids start at 1, as on a device (Robolectric's first is 0)
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
    }

    /** The phone has that app installed. */
    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Only the package name is filled in, which is enough for a lookup by name to succeed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends WXModule> T module(String name) throws Exception {
        // Unchecked cast: the caller's target type must match the class registered under name, or
        // a ClassCastException comes at the assignment.
        return (T) WXApplication.wxsdkInstance.getModule(name);
    }

    /** Runs a call on a worker thread, as Weex runs a uiThread = false method. */
    protected static void onWorker(Callable<?> call) throws Exception {
        // Blocks until the call ends; anything it throws comes back wrapped in an
        // ExecutionException.
        Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** A JS callback that keeps what it is given. */
    public static class Got implements JSCallback {
        /**
         * Values are kept in call order and both methods append, so tests count calls with
         * values.size().
         */
        public final List<Object> values = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }
    }
}
