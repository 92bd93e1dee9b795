/*
 * Checks ShareModule's share methods against a local HTTP server that makes PNG images on demand.
 * Each test fakes installed packages and the storage permission, then runs the share on a worker
 * thread as Weex would. It then reads the intent started toward the target app: its component,
 * text extras, and the JPEG files listed under EXTRA_STREAM, whose names and pixel sizes are
 * compared. Success and error callbacks are kept per test and their counts checked.
 */
package cn.mirevio.client.extend.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import cn.mirevio.client.AppTest;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ShareModuleTest extends AppTest {

    /**
     * Shared by all tests of the class: started once before them and stopped after them.
     */
    private static HttpServer server;

    /**
     * New for each test because JUnit makes a fresh instance per test, so index 0 is always this
     * test's first value.
     */
    private final Got callback = new Got();
    private final Got errcallback = new Got();

    /** Serves /WxH.png as a PNG of that size; anything else is not found. */
    @BeforeClass
    public static void serveImages() throws Exception {
        // Port 0 lets the system choose a free port, and image() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Letters, dots and slashes become spaces, leaving the numbers. For example,
            // /120x80.png gives "120 80" and so [120, 80], while /missing leaves one empty part
            // and gets a 404.
            String[] size = exchange.getRequestURI().getPath().replaceAll("[/a-z.]", " ").trim().split(" ");
            if (size.length != 2) {
                // A length of -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(404, -1);
            } else {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // A black RGB image of the requested size, served as PNG while the shared files
                // are checked to be JPEG.
                ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB), "png", png);
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    private static String image(int width, int height) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + width + "x" + height + ".png";
    }

    private void deviceHas(String packageName, boolean storageGranted) {
        install(packageName);
        if (storageGranted) {
            // Without this grant the module requests the permission and reports an error, as
            // mistakesGoToTheErrorCallback shows.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void shareTo(String sharetype, String url) throws Exception {
        ShareModule share = module("share");
        // onWorker waits for the call, so the started intent and the callbacks are in place when
        // this returns.
        onWorker(() -> {
            // The uuid "u1" shows up in the shared file's name.
            share.shareTo(sharetype, url, "hi", callback, errcallback, "u1");
            return null;
        });
    }

    /** The shared files' sizes, each checked to be a JPEG. */
    private List<String> sharedImages(Intent sent) throws Exception {
        List<String> sizes = new ArrayList<>();
        for (Uri uri : sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            File file = new File(uri.getPath());
            // 0xFF is the first byte of every JPEG, so a PNG passed on unchanged fails here.
            assertEquals((byte) 0xFF, Files.readAllBytes(file.toPath())[0]);
            BufferedImage image = ImageIO.read(file);
            // File name then decoded size, such as "mirevio_share_u1_97.jpg 120x80".
            sizes.add(file.getName() + " " + image.getWidth() + "x" + image.getHeight());
        }
        return sizes;
    }

    @Test
    public void shareToSendsTheDownloadedImageToWeChat() throws Exception {
        deviceHas("com.tencent.mm", true);
        shareTo("weixin", image(120, 80));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), sent.getComponent());
        // The file lands in the external cache under a name built from the uuid, and the single
        // image keeps its 120x80 size.
        assertEquals(Uri.fromFile(new File(activity.getExternalCacheDir(), "mirevio_share_u1_97.jpg")),
                sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        assertEquals("[mirevio_share_u1_97.jpg 120x80]", sharedImages(sent).toString());
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The text goes to the standard extra and also to the extra named Kdescription.
        assertEquals("hi", sent.getStringExtra("Kdescription"));
        assertEquals(1, callback.values.size());
        assertTrue(errcallback.values.isEmpty());
    }

    @Test
    public void qqGoesToTheFirstOfItsPackagesThatIsInstalled() throws Exception {
        // Only this package of the qq group is installed, so the share goes to it, while the
        // activity class stays com.tencent.mobileqq's.
        deviceHas("com.tencent.qqlite", true);
        shareTo("qq", image(40, 40));
        assertEquals(new ComponentName("com.tencent.qqlite", "com.tencent.mobileqq.activity.JumpActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void shareToMultiDrawsOneCollageInTheLayoutForItsCount() throws Exception {
        deviceHas("com.sina.weibo", true);
        ShareModule share = module("share");
        // For 1, 3, 4 and 7 images (the first 120x90, the rest 60x60), one image 120 wide comes
        // out each time, with the height at the same index in heights.
        int[] counts = {1, 3, 4, 7};
        String[] heights = {"90", "137", "122", "154"};
        for (int i = 0; i < counts.length; i++) {
            String[] urls = new String[counts[i]];
            for (int j = 0; j < urls.length; j++) {
                urls[j] = j == 0 ? image(120, 90) : image(60, 60);
            }
            // A distinct uuid per round keeps each round's output file apart.
            String uuid = "c" + counts[i];
            onWorker(() -> {
                share.shareToMulti("weibo", urls, "hi", callback, errcallback, uuid);
                return null;
            });
            assertEquals("[mirevio_share_" + uuid + "_97.jpg 120x" + heights[i] + "]",
                    sharedImages(shadowOf(activity).getNextStartedActivity()).toString());
        }
        // One success callback per round.
        assertEquals(counts.length, callback.values.size());
    }

    @Test
    public void postshareToMultiSendsEveryImageInOneIntent() throws Exception {
        deviceHas("com.qzone", true);
        ShareModule share = module("share");
        onWorker(() -> {
            // Two images with swapped sizes, to show that each keeps its own size.
            share.postshareToMulti("qzone", new String[]{image(30, 20), image(20, 30)}, "hi", callback, errcallback, "p");
            return null;
        });
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.qzonex.module.operation.ui.QZonePublishMoodActivity", sent.getComponent().getClassName());
        // Unlike shareToMulti, each image is saved as its own file, named with the uuid and its
        // index, and keeps its size.
        assertEquals("[mirevio_share_p_0.jpg 30x20, mirevio_share_p_1.jpg 20x30]", sharedImages(sent).toString());
        assertEquals(1, callback.values.size());
    }

    @Test
    public void mistakesGoToTheErrorCallback() throws Exception {
        // Neither the package nor the permission is present yet. The not-installed message comes,
        // so the package check runs first. Messages accumulate in errcallback, so indices 0, 1 and
        // 2 fix the order of these steps.
        shareTo("weixin", image(40, 40));
        assertEquals("请先安装微信", errcallback.values.get(0));

        deviceHas("com.tencent.mm", false);
        shareTo("weixin", image(40, 40));
        // Installed but not granted: an error, plus a request for WRITE_EXTERNAL_STORAGE.
        assertEquals("需要写图片才能分享，请授予权限后重试！", errcallback.values.get(1));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        deviceHas("com.tencent.mm", true);
        // The changed path has no size in it, so the server answers 404 and loading the image
        // fails.
        shareTo("weixin", image(40, 40).replace("40x40", "missing"));
        assertEquals("加载图片出错", errcallback.values.get(2));

        // No step reached success.
        assertTrue(callback.values.isEmpty());
    }
}
