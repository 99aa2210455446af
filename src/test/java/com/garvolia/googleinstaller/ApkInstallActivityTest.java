/*
 * Drives ApkInstallActivity under Robolectric against a local HTTP server that serves the config
 * JSON, a shadowed DownloadManager and a fake device root taken from the DEVICE_ROOT environment
 * variable. setUp wipes that root, starts the server and points the googleinstaller.config_url
 * system property at it. Each test opens the activity, clicks the install button and pumps the
 * activity's HandlerThread looper and the main looper by hand, so the config fetch, the enqueue
 * and each poll run in a known order. Download progress is faked by setting the status and byte
 * counts on the shadow request. The archive is written to disk before success is reported, so the
 * unpack step finds it. Results are read from the status text, the button label, the progress
 * visibility and the files left under the device root.
 */
package com.garvolia.googleinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkInstallActivityTest.DeviceDownloadCursor.class)
public class ApkInstallActivityTest {
    /**
     * Name of the system property that sets the config base URL; setUp sets it to the local server
     * and tearDown clears it, so one test's value does not leak into the next.
     */
    private static final String CONFIG_URL = "googleinstaller.config_url";
    /**
     * Where the finished download has to sit for unpacking; its tail matches the destination
     * suffix asserted in the first test.
     */
    private static final File ARCHIVE =
            device("storage/emulated/0/Android/data/com.garvolia.googleinstaller/files/$MuMu共享文件夹/googleapp");
    private HttpServer server;
    /**
     * The download URL that the config JSON hands back; it points at the local server's /googleapp
     * path, which has no handler registered.
     */
    private String link;
    private ApkInstallActivity activity;
    private DownloadManager downloads;

    // Robolectric's download cursor answers getInt for the status alone and leaves the title empty; a
    // device's answers getInt for the byte counts too and takes the file's name for the title
    @Implements(DownloadManager.class)
    public static class DeviceDownloadCursor extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Every row Robolectric returns is copied into a cursor with the four columns the app
            // reads, so getInt and getLong both work on the byte counts, as on a device.
            Cursor cursor = super.query(query);
            MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_TITLE});
            while (cursor.moveToNext()) {
                // The title is the last path segment of the local URI; for example, a destination
                // ending in /googleapp gives the title googleapp.
                rows.addRow(new Object[] {cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                        cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                        cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                        Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
                                .getLastPathSegment()});
            }
            return rows;
        }
    }

    /**
     * Every file the tests create or check goes through here; if DEVICE_ROOT is unset, the parent
     * is null and File treats the path as relative to the working directory.
     */
    static File device(String path) {
        return new File(System.getenv("DEVICE_ROOT"), path);
    }

    /**
     * Deletes the whole fake root and waits for rm to exit, so an install marker, log or archive
     * left by an earlier test cannot change what the next activity sees.
     */
    static void clearDevice() throws Exception {
        new ProcessBuilder("rm", "-rf", System.getenv("DEVICE_ROOT")).start().waitFor();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        clearDevice();
        // Port 0 lets the OS pick a free port; the link and the config URL are built from the real
        // port after binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        link = "http://127.0.0.1:" + server.getAddress().getPort() + "/googleapp";
        // The config paths for both versions answer with the same JSON, so whichever one the
        // activity requests, it gets the same link.
        for (String version : new String[] {"6.0", "11.2"}) {
            server.createContext("/googleapp" + version + "_config", exchange -> {
                byte[] body = ("{\"link\": \"" + link + "\"}").getBytes(StandardCharsets.UTF_8);
                // The length sent is the byte count of the UTF-8 body, and each handler closes its
                // exchange itself.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        System.setProperty(CONFIG_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(CONFIG_URL);
    }

    private void open() {
        // setup() runs create, start and resume, so any check the activity makes on resume has
        // already run when this returns.
        activity = Robolectric.buildActivity(ApkInstallActivity.class).setup().get();
        downloads = activity.getSystemService(DownloadManager.class);
    }

    // The looper of the current activity's HandlerThread
    private static ShadowLooper child() {
        // Read from a static field, so this is whichever handler the most recently created
        // activity left there.
        Handler child = ReflectionHelpers.getStaticField(ApkInstallActivity.class, "mChildThreadHandler");
        return shadowOf(child.getLooper());
    }

    /**
     * One polling round: a second of child-looper time lets a poll delayed by up to a second run,
     * and draining the main looper applies its UI update.
     */
    private static void poll() {
        child().idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click() {
        activity.findViewById(R.id.install_button).performClick();
    }

    // Install, then the config fetch, the enqueue and the first poll; returns the app's download
    private DownloadManager.Request startDownload() {
        click();
        // Work passes between the child and main loopers, so each pass drains both in that order;
        // idle() runs only the tasks already due, not delayed ones.
        for (int i = 0; i < 3; i++) {
            child().idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Because openAfterFirstDownload enqueued an extra request first, this id is not 0.
        long id = ReflectionHelpers.getField(activity, "mDownloadId");
        return shadowOf(downloads).getRequest(id);
    }

    // The archive that the download brought, in the folder that CommandUtil unpacks from
    private void finishDownload(DownloadManager.Request request, String entry) throws IOException {
        // mkdirs returns true only if it created the folder, which holds here because clearDevice
        // removed the whole root.
        assertTrue(ARCHIVE.getParentFile().mkdirs());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ARCHIVE))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(new byte[] {1, 2, 3});
        }
        ShadowDownloadManager.ShadowRequest download = shadowOf(request);
        // Equal totals make 100%, so the next poll sees a complete download.
        download.setTotalSize(200);
        download.setBytesSoFar(200);
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The child poll sees STATUS_SUCCESSFUL; running the main looper one task at a time stops
        // after two, while the unzip message is still showing, and idle() then lets the rest of
        // the install finish.
        child().idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(activity.getString(R.string.unzip_information), text(activity, R.id.install_information));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertState(int status, int button) {
        assertEquals(activity.getString(status), text(activity, R.id.status_information));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status_information).getVisibility());
        assertEquals(activity.getString(button), text(activity, R.id.install_button));
    }

    private void assertFailedAndRemoved(DownloadManager.Request request) {
        assertState(R.string.download_failed, R.string.retry_button);
        // Null means the request was removed from the shadow DownloadManager, not just marked
        // failed.
        assertNull(shadowOf(downloads).getRequest(shadowOf(request).getId()));
    }

    // What a finished install leaves on the device
    private static void markInstalled() throws IOException {
        // Both creations must succeed on an emptied root, so the asserts also guard against
        // leftovers from another test.
        assertTrue(device("data/gms11/Phonesky").mkdirs());
        assertTrue(device("data/.gms_download_finish").createNewFile());
    }

    private void openAfterFirstDownload() {
        open();
        // Robolectric's first download id is 0, which the app reads as "no download"; a device's start at 1
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/first")));
    }

    @Test
    public void installDownloadsTheConfiguredLinkAndUnpacksIt() throws Exception {
        openAfterFirstDownload();
        DownloadManager.Request request = startDownload();
        ShadowDownloadManager.ShadowRequest download = shadowOf(request);
        // The enqueued URI is exactly the link from the config JSON.
        assertEquals(link, download.getUri().toString());
        assertTrue(download.getDestination().getPath().endsWith("/$MuMu共享文件夹/googleapp"));
        download.setTotalSize(200);
        download.setBytesSoFar(50);
        download.setStatus(DownloadManager.STATUS_RUNNING);
        poll();
        // 50 of 200 bytes is 25, which is formatted into install_information.
        assertEquals(activity.getString(R.string.install_information, 25), text(activity, R.id.install_information));
        // The entry's prefix decides where it is unpacked: googleapks_11.2/Phonesky/Phonesky.apk
        // ends up under data/gms11/Phonesky.
        finishDownload(request, "googleapks_11.2/Phonesky/Phonesky.apk");
        assertTrue(device("data/gms11/Phonesky/Phonesky.apk").exists());
        // After unpacking, the archive is gone and the finish marker exists.
        assertFalse(ARCHIVE.exists());
        assertTrue(device("data/.gms_download_finish").exists());
        assertState(R.string.installation_success_reboot_message, R.string.reboot_button);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void cancelReturnsToInstallAndRemovesTheDownload() {
        openAfterFirstDownload();
        DownloadManager.Request request = startDownload();
        // A second click during the download acts as cancel.
        click();
        assertEquals(activity.getString(R.string.install_button), text(activity, R.id.install_button));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf(downloads).getRequest(shadowOf(request).getId()));
    }

    @Test
    public void failedOrStalledDownloadOffersRetry() {
        openAfterFirstDownload();
        DownloadManager.Request request = startDownload();
        // A failed status seen at the next poll leads straight to the retry state.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        poll();
        assertFailedAndRemoved(request);

        request = startDownload(); // the first of 30 polls with the same byte count
        // Polls 2 to 29 see no change in the byte count and the button still offers cancel; the
        // 30th unchanged poll below counts the download as stalled.
        for (int i = 1; i < 29; i++) {
            poll();
        }
        assertEquals(activity.getString(R.string.cancel_button), text(activity, R.id.install_button));
        poll();
        assertFailedAndRemoved(request);
    }

    @Test
    public void unreachableOrFailingConfigServerShowsConnectTimeout() throws Exception {
        // Binding a ServerSocket and then closing it leaves a port with nothing listening, so the
        // config connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(CONFIG_URL, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        open();
        startDownload();
        assertState(R.string.connect_timeout, R.string.install_button);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // the server answers 404
        System.setProperty(CONFIG_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing/");
        // A 404 from a live server must end in the same connect_timeout state as a refused
        // connection.
        open();
        startDownload();
        assertState(R.string.connect_timeout, R.string.install_button);
    }

    @Test
    public void resumeShowsRebootOnlyWhenTheInstallIsComplete() throws Exception {
        markInstalled();
        open();
        assertState(R.string.installation_success_reboot_message, R.string.reboot_button);

        // With the folder gone but the finish marker still present, the install counts as
        // incomplete, and the activity also deletes the stale marker.
        assertTrue(device("data/gms11/Phonesky").delete());
        open();
        assertEquals(activity.getString(R.string.install_button), text(activity, R.id.install_button));
        assertFalse(device("data/.gms_download_finish").exists());
    }

    @Test
    public void rebootGreysTheButtonAndRestarts() throws Exception {
        markInstalled();
        open();
        click();
        assertEquals(activity.getString(R.string.reboot_message), text(activity, R.id.status_information));
        // The button background becomes the solid colour 0xFFB9B9B9.
        assertEquals(0xFFB9B9B9, ((ColorDrawable) activity.findViewById(R.id.install_button).getBackground()).getColor());
        // The restart runs on the child thread, so the log appears only after that looper idles.
        child().idle();
        // Above SDK 23 the restart sends SIGTERM (-15) to zygote rather than rebooting.
        assertEquals("pkill -15 -f zygote\n", read(device("log")));
    }

    @Test
    public void android6InstallsIntoGmsAndRebootsTheDevice() throws Exception {
        // SDK_INT is a static shared by every test in this JVM, so the finally block restores it.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            openAfterFirstDownload();
            // The SDK 23 archive uses googleapks with no version suffix, and its contents land in
            // data/gms rather than data/gms11.
            finishDownload(startDownload(), "googleapks/Phonesky/Phonesky.apk");
            assertTrue(device("data/gms/Phonesky/Phonesky.apk").exists());
            // Reopening shows that the resume check also accepts the data/gms layout.
            open();
            assertState(R.string.installation_success_reboot_message, R.string.reboot_button);
            click();
            child().idle();
            // At SDK 23 the reboot button runs reboot instead of killing zygote.
            assertEquals("reboot\n", read(device("log")));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
