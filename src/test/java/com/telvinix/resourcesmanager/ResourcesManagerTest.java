/*
 * Drives the resource download end to end under Robolectric: each test writes a game.xml into the
 * app's external files directory, serves zips from a JDK HttpServer on a loopback port, starts
 * IntegrationActivity and catches the ResourceDownloaderActivity it starts for a result. The test
 * then presses dialog buttons on that screen and hands its result code back to the game. setUp
 * must reset the static download state before anything starts, and launchToScreen must run before
 * returnResult because it fills mShown. waitFor runs the main looper while the download works in
 * the background, so posted callbacks and dialogs appear.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.telvinix.integrationactivity.IntegrationActivity;
import com.telvinix.integrationactivity.TermsPrivacyAgreeActivity;
import com.telvinix.sf.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The resource download as a user meets it: the game activity reads a game.xml whose links point at
 * a file server on loopback, the downloader screen is driven by its buttons and its result goes back
 * to the game activity. The game activity is never destroyed: its onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesManagerTest {
    /**
     * Files the server offers, keyed by request path with its leading slash, e.g. "/main.zip"; a
     * path that is not a key gets a 404, so tests fill or clear this map to make a download
     * succeed or fail.
     */
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private HttpServer mServer;
    private File mDir;
    private IntegrationActivity mGame;
    /**
     * The start-for-result request caught from the game; its intent builds the screen and is also
     * the key that receiveResult matches the result against.
     */
    private ShadowActivity.IntentForResult mShown;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a test in the same JVM, so they are reset before the activity
        // reads them.
        newProcess();
        mDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Generous free-space figures, so the space check passes unless a test registers smaller
        // ones for the same directory.
        ShadowStatFs.registerStats(mDir, 100000, 100000, 100000);
        // Port 0 lets the system choose a free port; link() reads the actual port back from the
        // server.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] file = mFiles.get(exchange.getRequestURI().getPath());
            if (file == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Set explicitly so a HEAD reply, which carries no body, still reports the file
                // size.
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length));
                boolean head = exchange.getRequestMethod().equals("HEAD");
                exchange.sendResponseHeaders(200, head ? -1 : file.length);
                if (!head) {
                    exchange.getResponseBody().write(file);
                }
            }
            // Closing ends the exchange on both the 404 path and the 200 path.
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** What a new process of the app starts with: the static state of the resource download is fresh. */
    private static void newProcess() throws Exception {
        // Pairs of static field name and value, walked two at a time below; a name that no longer
        // matches a ResourcesManager field makes getDeclaredField throw and fails every test in
        // setUp. sCheckWiFi starts at Never, the value
        // cleanNoneKeepsFilesAndUnknownWiFiSettingKeepsTheDefault expects to survive an unknown
        // setting.
        Object[] fresh = {"sIsInited", false, "sMemoryChecked", false, "sStopOnError", false, "sExitRequest", false,
                "sTestDownload", false, "sCheckWiFi", ResourcesManager.AskDownload.Never, "sCleanMode", ResourcesManager.CleanMode.All,
                "fileSizesMap", new HashMap<String, Integer>(), "sDownloadStateCallback", null, "sActivityCallback", null};
        for (int i = 0; i < fresh.length; i += 2) {
            Field field = ResourcesManager.class.getDeclaredField((String) fresh[i]);
            field.setAccessible(true);
            field.set(null, fresh[i + 1]);
        }
        // NetworkWatcher's static instance is dropped too, and Engine.clear() empties the recorded
        // calls so each test compares Engine.calls from nothing.
        Field watcher = NetworkWatcher.class.getDeclaredField("sWatcher");
        watcher.setAccessible(true);
        watcher.set(null, null);
        Engine.clear();
    }

    private String link(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds a zip with two entries: versionFile holding the version as decimal text, which
     * Utils.getZipFileValue reads back, and data.bin with filler random bytes. The Random seed 1
     * makes equal arguments give equal bytes, and random bytes barely compress, so the zip size
     * grows with filler.
     */
    private static byte[] zip(String versionFile, long version, int filler) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(versionFile));
        zip.write(String.valueOf(version).getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("data.bin"));
        byte[] data = new byte[filler];
        new Random(1).nextBytes(data);
        zip.write(data);
        zip.close();
        return bytes.toByteArray();
    }

    private void write(String name, byte[] content) throws Exception {
        Files.write(new File(mDir, name).toPath(), content);
    }

    /** Starts the game with the download element. */
    private void launch(String download) throws Exception {
        // The download element is wrapped in <settings> next to <welberex_marketing/>; setup()
        // then runs the activity through create, start and resume.
        write("game.xml", ("<settings>" + download + "<welberex_marketing/></settings>").getBytes("UTF-8"));
        mGame = Robolectric.buildActivity(IntegrationActivity.class).setup().get();
    }

    /** Starts the game and opens the downloader screen that it asks for. */
    private ResourceDownloaderActivity launchToScreen(String download) throws Exception {
        launch(download);
        // The screen can be requested only after background work, so this polls; each call
        // consumes one started request, so an earlier one such as the terms screen is passed over
        // until the downloader's appears.
        waitFor(() -> {
            mShown = shadowOf(mGame).getNextStartedActivityForResult();
            return mShown != null && mShown.intent.getComponent().getClassName().equals(ResourceDownloaderActivity.class.getName());
        });
        // Built from the game's own intent, so extras such as checkWiFi reach the screen as the
        // game set them.
        return Robolectric.buildActivity(ResourceDownloaderActivity.class, mShown.intent).setup().get();
    }

    private String mainLink(String attributes) {
        // mainLink("clean=\"None\"") gives <download clean="None"><Phone><main
        // link=".../main.zip"/></Phone></download>.
        return "<download " + attributes + "><Phone><main link=\"" + link("main.zip") + "\"/></Phone></download>";
    }

    /** Hands the screen's result to the game, once the screen has finished. */
    private void returnResult(ResourceDownloaderActivity screen) throws Exception {
        waitFor(screen::isFinishing);
        // Only the result code is passed on, with no data intent.
        shadowOf(mGame).receiveResult(mShown.intent, shadowOf(screen).getResultCode(), null);
    }

    private static AlertDialog shownDialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Allows 10 seconds: runs queued main-looper tasks, then rechecks every 10 ms, running newly
     * posted tasks in between, and fails with "timed out" once the deadline has passed.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void firstStartDownloadsMainAndPatchAndTheNextStartDownloadsNothing() throws Exception {
        // Both archives hold version 1, but under different version entries, version.txt and
        // version.patch.txt.
        mFiles.put("/main.zip", zip("version.txt", 1, 4096));
        mFiles.put("/patch.zip", zip("version.patch.txt", 1, 2048));
        String download = "<download><Phone><main link=\"" + link("main.zip") + "\"/><patch link=\""
                + link("patch.zip") + "\"/></Phone></download>";

        ResourceDownloaderActivity screen = launchToScreen(download);
        // While the downloader is up, the game has not started.
        assertFalse(Engine.calls.contains("game started"));
        returnResult(screen);

        String paths = "setResourcesPaths(" + new File(mDir, "main.zip") + ", " + new File(mDir, "patch.zip") + ")";
        // 2 is the code these tests expect after a completed download; leaving through exit gives
        // 1.
        assertEquals(2, shadowOf(screen).getResultCode());
        // Only calls before "game started" count, so the paths must reach the engine before the
        // game starts; if the game never started, indexOf gives -1 and subList throws.
        assertTrue(Engine.calls.subList(0, Engine.calls.indexOf("game started")).contains(paths));
        assertFalse(new File(mDir, "main.zip.tmp").exists());

        // A second start as a new process: statics are reset and the server is emptied, so any
        // download attempt would get a 404.
        newProcess();
        mFiles.clear();
        launch(download);
        // the terms screen alone, no downloader
        assertEquals(TermsPrivacyAgreeActivity.class.getName(), shadowOf(mGame).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Null means nothing after the terms screen was started, so the downloader was not shown.
        assertNull(shadowOf(mGame).getNextStartedActivityForResult());
        // The same paths still reach the engine, now from the files already on disk.
        assertTrue(Engine.calls.subList(0, Engine.calls.indexOf("game started")).contains(paths));
    }

    @Test
    public void anOtherVersionIsDownloadedAgainAndOldFilesAreCleanedUp() throws Exception {
        // the first three are kept, the others are deleted
        String[] names = {"notes.txt", ".hidden", "part.zip", "main.old.zip", "unpacked.dat", "left.tmp"};
        for (String name : names) {
            // Empty files; with the default clean mode All, the loop below expects only the first
            // three names to remain.
            write(name, new byte[0]);
        }
        // The local main.zip holds version 0 and the served one holds version 1; the test expects
        // the local file to be replaced, so the check below reads 1.
        write("main.zip", zip("version.txt", 0, 16));
        mFiles.put("/main.zip", zip("version.txt", 1, 4096));

        returnResult(launchToScreen(mainLink("")));

        for (int i = 0; i < names.length; i++) {
            // i < 3 is true for notes.txt, .hidden and part.zip only, the files expected to exist.
            assertEquals(names[i], i < 3, new File(mDir, names[i]).exists());
        }
        assertEquals(1, Utils.getZipFileValue(new File(mDir, "main.zip").getPath(), "version.txt"));
        assertTrue(Engine.calls.contains("game started"));
    }

    @Test
    public void cleanNoneKeepsFilesAndUnknownWiFiSettingKeepsTheDefault() throws Exception {
        // unpacked.dat is deleted under the default clean mode, so it survives here only because
        // of clean="None".
        write("unpacked.dat", new byte[0]);

        launchToScreen(mainLink("clean=\"None\" check_wifi=\"sometimes\""));

        assertTrue(new File(mDir, "unpacked.dat").exists());
        // "sometimes" is not a recognised value, so the extra keeps Never from the reset.
        assertEquals(ResourcesManager.AskDownload.Never, mShown.intent.getSerializableExtra("checkWiFi"));
    }

    @Test
    public void missingFileEndsInAnErrorThatCanBeRetried() throws Exception {
        // Nothing is served yet, so the first download gets a 404.
        ResourceDownloaderActivity screen = launchToScreen(mainLink(""));

        AlertDialog error = shownDialog();
        assertEquals(screen.getString(R.string.network_connection_error_ko), message(error));
        // The file is served only after the error, so the retry via the positive button succeeds.
        mFiles.put("/main.zip", zip("version.txt", 1, 4096));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(screen);

        assertEquals(2, shadowOf(screen).getResultCode());
        assertTrue(Engine.calls.contains("game started"));
    }

    @Test
    public void stopOnErrorOffersOnlyExitWhichAsksFirstAndStopsTheGame() throws Exception {
        // stop_on_error removes the retry button; exit_request adds a confirmation before
        // quitting.
        ResourceDownloaderActivity screen = launchToScreen(mainLink("stop_on_error=\"true\" exit_request=\"true\""));

        AlertDialog error = shownDialog();
        assertEquals(View.GONE, error.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // The negative button is the exit, which under exit_request opens the quit question
        // instead of leaving at once.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog quit = shownDialog();
        assertEquals(screen.getString(R.string.quit), message(quit));
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(screen);

        // Exit gives 1; the game is stopped and never started.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(Engine.calls.contains("game stopped"));
        assertFalse(Engine.calls.contains("game started"));
    }

    @Test
    public void wiFiAlwaysAsksBeforeDownloading() throws Exception {
        byte[] main = zip("version.txt", 1, 4096);
        mFiles.put("/main.zip", main);

        ResourceDownloaderActivity screen = launchToScreen(mainLink("check_wifi=\"Always\""));

        AlertDialog question = shownDialog();
        // The size in the message is the zip's byte length divided by 1048576.0, as a double.
        assertEquals(screen.getString(R.string.loader_wifi_message, main.length / 1048576.0), message(question));
        // Nothing is written before the question is answered.
        assertFalse(new File(mDir, "main.zip.tmp").exists());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(screen);
        assertEquals(2, shadowOf(screen).getResultCode());
    }

    @Test
    public void tooLittleFreeSpaceIsShown() throws Exception {
        // Re-registering for the same directory replaces the large figures from setUp.
        ShadowStatFs.registerStats(mDir, 100, 100, 100);
        // Random filler keeps the archive at about 3 * 1048576 bytes, because it barely
        // compresses.
        mFiles.put("/main.zip", zip("version.txt", 1, 3 * 1048576));

        ResourceDownloaderActivity screen = launchToScreen(mainLink(""));

        // The message is expected to be filled with 0, 3 and 3.
        assertEquals(String.format(screen.getString(R.string.no_free_memory_message), 0, 3, 3), message(shownDialog()));
        // The download never starts when there is too little space.
        assertFalse(new File(mDir, "main.zip.tmp").exists());
    }

    @Test
    public void expansionFileModeEndsInTheLicenceRefusal() throws Exception {
        // Granting storage permissions up front stops the game from asking for them, as it does in
        // deniedStoragePermissionStopsTheGame.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A download element with no Phone links, which this test expects to take the
        // expansion-file path and end in the network error without starting the game.
        ResourceDownloaderActivity screen = launchToScreen("<download/>");

        assertEquals(screen.getString(R.string.network_connection_error_ko), message(shownDialog()));
        assertFalse(Engine.calls.contains("game started"));
    }

    @Test
    public void expansionFilesMissingOnTheTestServerEndInAnError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The .testdownload marker in the files directory selects the test-server path exercised
        // here.
        write(".testdownload", new byte[0]);
        // The test server is reached through the file server here, which has none of its files.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
        try {
            ResourceDownloaderActivity screen = launchToScreen("<download/>");

            assertEquals(screen.getString(R.string.network_connection_error_ko), message(shownDialog()));
        } finally {
            // Cleared in finally so that later tests in the same JVM neither use the proxy nor
            // find the marker.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            new File(mDir, ".testdownload").delete();
        }
    }

    @Test
    public void deniedStoragePermissionStopsTheGame() throws Exception {
        launch("<download/>");

        // Answers the game's own permission request, using its request code, with both permissions
        // denied.
        mGame.onRequestPermissionsResult(shadowOf(mGame).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // The only recorded engine call is the stop; nothing was started.
        assertEquals("[game stopped]", Engine.calls.toString());
        assertTrue(mGame.isFinishing());
    }
}
