/*
 * Replays module calls from a text file against a Robolectric device and prints what the device
 * did. Setup reads two comma-separated system properties, installed packages and granted
 * permissions. Each line shaped like a call is parsed, its JSON arguments are bound to the
 * @JSMethod's parameter types, and the method runs on the main or a worker thread according to its
 * uiThread flag. After each call the main looper is drained, new downloads are fetched and
 * completed, and started activities, a killed process and a finishing current activity are
 * reported.
 */
package cn.mirevio.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example: plays a Weex JS page and the phone for the app as it starts. Each line of -Dcalls is a
 * call `module.method(json args)`, run through the module registered under that name as Weex's bridge
 * runs it; after each, what the device saw is printed. Run by name, see README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageExample extends AppTest {

    @Test
    public void run() throws Exception {
        for (String name : property("installed")) {
            install(name);
        }
        for (String permission : property("granted")) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The next download id to carry out. It starts at 1 because AppTest spent id 0, and it
        // only moves forward, so each download is handled once.
        long nextDownload = 1;
        MobclickAgent.setDebugMode(true); // the analytics SDK logs what it does with each event (-Drobolectric.logging=stdout)

        // Group 1 is the module, 2 the method and 3 the raw argument text. The .* is greedy, so
        // the last ')' closes the call. Example: share.shareTo("weixin", "u", "hi", "u1") gives
        // share, shareTo and the array ["weixin","u","hi","u1"].
        Pattern call = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            Matcher m = call.matcher(line.trim());
            // Blank lines and any text not shaped like a call are skipped without output.
            if (!m.matches()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                // Brackets turn the comma-separated arguments into one JSON array; an empty
                // argument list gives [].
                call(m.group(1), m.group(2), new JSONArray("[" + m.group(3) + "]"));
            } catch (Exception e) {
                // Reflection wraps the method's own exception in InvocationTargetException, so the
                // cause is printed for direct calls.
                System.out.println("  error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // Runs tasks the call posted to the main thread, so their effects are in place before
            // the checks below.
            shadowOf(Looper.getMainLooper()).idle();

            // the device's part: a download the app enqueued is carried out
            for (; shadowOf(downloads).getRequest(nextDownload) != null; nextDownload++) {
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(nextDownload));
                // The request's URL is really fetched. A fetch or write error marks that download
                // failed and does not stop the run.
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    long size = Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
                    // Sizes and status are set as a finished download reports them, so later
                    // module queries see it complete.
                    request.setTotalSize(size);
                    request.setBytesSoFar(size);
                    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    System.out.println("  download " + nextDownload + ": " + size + " bytes to " + request.getDestination());
                } catch (Exception e) {
                    request.setStatus(DownloadManager.STATUS_FAILED);
                    System.out.println("  download " + nextDownload + " failed: " + e);
                }
            }
            // Drains the queue of started intents so each is printed once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + describe(started));
            }
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("  process ended");
                // Cleared so the kill is reported only after the call that caused it.
                ShadowProcess.clearKilledProcesses();
            }
            // This is never reset, so after a quit the line prints after every later call as well.
            if (WXApplication.currentActivity.isFinishing()) {
                System.out.println("  current activity finishing");
            }
        }
    }

    /**
     * An unset or empty property gives an empty list. Otherwise the parts are split on commas and
     * not trimmed, so a space after a comma stays part of the next name.
     */
    private static List<String> property(String name) {
        String value = System.getProperty(name, "");
        return value.isEmpty() ? new ArrayList<>() : Arrays.asList(value.split(","));
    }

    /** Runs module.method as Weex does: JSON arguments to the parameter types, a printing callback for each JSCallback. */
    private void call(String moduleName, String methodName, JSONArray json) throws Exception {
        WXModule module = WXApplication.wxsdkInstance.getModule(moduleName);
        // The first public method with this name and @JSMethod is used. Among overloads, which one
        // is used depends on getMethods' order. No match ends in NoSuchMethodException.
        for (Method method : module.getClass().getMethods()) {
            JSMethod jsMethod = method.getAnnotation(JSMethod.class);
            if (jsMethod == null || !method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            int next = 0;
            int callbacks = 0;
            // JSON values are consumed left to right, only for non-callback parameters, and each
            // JSCallback gets a printer numbered from 1. Example: for (String, String, String,
            // JSCallback, JSCallback, String) and ["weixin","u","hi","u1"], callbacks 1 and 2 take
            // the fourth and fifth slots and "u1" the last. Too few values make json.get throw
            // JSONException.
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == JSCallback.class ? printer(moduleName + "." + methodName + " callback " + ++callbacks)
                        : arg(types[i], json.get(next++));
            }
            // When uiThread is true the method runs directly on the test's main thread; otherwise
            // it runs on a worker and this waits. Either way the call has ended before the looper
            // is idled.
            if (jsMethod.uiThread()) {
                method.invoke(module, args);
            } else {
                onWorker(() -> method.invoke(module, args));
            }
            return;
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /**
     * An int parameter truncates any number (2.7 gives 2). String[] and Map copy a JSON array or
     * object with every value turned to text. JSON null becomes null, and any other type gets the
     * value's text, so 5 reaches a String as "5". A value of the wrong JSON kind for int, String[]
     * or Map throws ClassCastException.
     */
    private static Object arg(Class<?> type, Object json) throws Exception {
        if (type == int.class) {
            return ((Number) json).intValue();
        }
        if (type == String[].class) {
            JSONArray array = (JSONArray) json;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
        if (type == Map.class) {
            JSONObject object = (JSONObject) json;
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json.toString();
    }

    private static JSCallback printer(String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("  " + name + ": " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * One line per intent: action, short component name (null when absent), hex flags, data, MIME
     * type, then each extra. Array extras go through Arrays.toString so their items show.
     */
    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        s.append(" component=").append(intent.getComponent() == null ? null : intent.getComponent().flattenToShortString());
        s.append(" flags=0x").append(Integer.toHexString(intent.getFlags()));
        s.append(" data=").append(intent.getData()).append(" type=").append(intent.getType());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                s.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return s.toString();
    }
}
