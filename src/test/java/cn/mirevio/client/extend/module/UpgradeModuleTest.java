/*
 * Checks UpgradeModule's download-then-install flow against Robolectric's DownloadManager shadow,
 * with the test playing the download service. Each flow runs download, then the service's progress
 * or completion, then getStat, then install. The tests check the enqueued request, the reported
 * stats, the installer intent and process kill, and the error messages for a missing file, an
 * unfinished download or a failed digest check.
 */
package cn.mirevio.client.extend.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import cn.mirevio.client.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

public class UpgradeModuleTest extends AppTest {

    /**
     * Nothing is fetched from this URL; the test writes the file itself.
     */
    private static final String URL = "http://127.0.0.1:8000/mirevio.apk";
    private static final byte[] APK = "apk".getBytes();
    /**
     * The digest that install accepts for APK's bytes. With its first character changed, install
     * reports a verification failure instead.
     */
    private static final String APK_MD5 = "44B7D352026EF7177875A6CB619D638F";

    private DownloadManager manager;
    private final Got callback = new Got();
    private final Got errcallback = new Got();

    @Before
    public void findDownloadManager() {
        manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private ShadowDownloadManager.ShadowRequest request() {
        // Id 1 is the module's download, because AppTest's setup used and removed id 0.
        return shadowOf(shadowOf(manager).getRequest(1));
    }

    /** Plays the download service: the file written to its destination, the download marked successful. */
    private void finishDownload() throws Exception {
        // Writes to the request's destination, the external cache file the module chose.
        Files.write(new File(request().getDestination().getPath()).toPath(), APK);
        request().setTotalSize(APK.length);
        request().setBytesSoFar(APK.length);
        // Sizes first, then success, as a completed download reports them.
        request().setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void downloadEnqueuesTheApkIntoTheExternalCache() throws Exception {
        ((UpgradeModule) module("upgrade")).download(URL, APK_MD5, callback, errcallback);
        assertEquals(Uri.parse(URL), request().getUri());
        assertEquals(Uri.fromFile(new File(activity.getExternalCacheDir(), "mirevio.apk")), request().getDestination());
        assertEquals(1, callback.values.size());
    }

    @Test
    public void getStatGivesWhatTheServiceReports() throws Exception {
        UpgradeModule upgrade = module("upgrade");
        // download takes null callbacks here.
        upgrade.download(URL, APK_MD5, null, null);
        request().setTotalSize(100);
        request().setBytesSoFar(40);
        request().setStatus(DownloadManager.STATUS_RUNNING);
        upgrade.getStat(callback);
        // Status 2 is DownloadManager.STATUS_RUNNING's value, so all three shadow fields come back
        // as set.
        assertEquals("{totalSize=100, downloadedSoFar=40, status=2}", callback.values.get(0).toString());
    }

    @Test
    public void cancelDownloadRemovesIt() throws Exception {
        UpgradeModule upgrade = module("upgrade");
        upgrade.download(URL, APK_MD5, null, null);
        upgrade.cancelDownload(callback);
        // The request is gone from the shadow, not just marked.
        assertNull(shadowOf(manager).getRequest(1));
        assertEquals(1, callback.values.size());
    }

    @Test
    public void installStartsThePackageInstallerAndEndsTheProcess() throws Exception {
        UpgradeModule upgrade = module("upgrade");
        upgrade.download(URL, APK_MD5, null, null);
        finishDownload();
        // Every install test calls getStat after the file is complete and before install; a null
        // callback is accepted.
        upgrade.getStat(null);
        upgrade.install(callback, errcallback);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(Uri.fromFile(new File(activity.getExternalCacheDir(), "mirevio.apk")), started.getData());
        // The process is also ended once the installer has been started.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(errcallback.values.isEmpty());
    }

    @Test
    public void installRefusesAMissingOrWrongFile() throws Exception {
        UpgradeModule upgrade = module("upgrade");
        // Nothing downloaded yet, so the not-found message comes.
        upgrade.install(callback, errcallback);
        assertEquals("没有找到安装文件", errcallback.values.get(0));

        // The first character is changed, so the written bytes no longer match the digest.
        upgrade.download(URL, "0" + APK_MD5.substring(1), null, null);
        finishDownload();
        upgrade.getStat(null);
        upgrade.install(callback, errcallback);
        assertEquals("安装文件校验失败", errcallback.values.get(1));
        // A failed check starts no installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installWaitsUntilTheDownloadHasFinished() throws Exception {
        UpgradeModule upgrade = module("upgrade");
        upgrade.download(URL, "", null, null);
        // While the download is still running, install reports the file as not found and starts
        // nothing.
        request().setStatus(DownloadManager.STATUS_RUNNING);
        upgrade.getStat(null);
        upgrade.install(callback, errcallback);
        assertEquals("没有找到安装文件", errcallback.values.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
