/*
 * Keeps one main resource archive and an optional patch archive on disk, in step with the version
 * numbers packed in the app's assets. The archives come from either APK expansion files or direct
 * download links. init reads the manager node's attributes and the platform child node's links,
 * then initiateDownloadProcedure may ask for storage permissions, starts the expansion-file lookup
 * and creates the ResourcesDownloader. checkResourcesCorrect is the central check: it either
 * finishes through resourcesDownloaded, which hands the paths to native code and notifies the
 * callback, or launches ResourceDownloaderActivity. That activity then drives startDownload and
 * tryStart through the two registered callbacks. All state is static, so init must finish before
 * the other entry points are used.
 */
package com.telvinix.resourcesmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.telvinix.TelvinixException;
import com.telvinix.WaitActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ResourcesManager {

    /**
     * Asset name checked in init; when it is present, expansion mode is off and no download is
     * attempted.
     */
    private static final String GAME_PACK = "game.pack";

    /**
     * Parsed from the check_wifi attribute by exact, case-sensitive enum name and passed to the
     * download activity as the "checkWiFi" extra.
     */
    public enum AskDownload {
        Always,
        Never,
        Only3G
    }

    /**
     * Selects cleanup: All cleans both directories and removes tmp/old files, Obb cleans only in
     * expansion mode, and None deletes nothing.
     */
    public enum CleanMode {
        All,
        Obb,
        None
    }

    private static final String FIRST_START_FILE = ".firststart";
    /**
     * A file of this name in sFilesDir sets sDownloadIsNotNeeded, so resourcesDownloaded is
     * reached without any version checks.
     */
    private static final String FORCE_START = ".loadmain";
    /**
     * Version number read from assets and from inside the main zip; the two must be equal for the
     * main archive to count as current.
     */
    private static final String VERSION_FILE = "version.txt";
    /**
     * Same comparison as VERSION_FILE, for the patch archive.
     */
    private static final String VERSION_PATCH_FILE = "version.patch.txt";
    private static final String DEFAULT = "default";
    private static final String PUBLIC_KEY = "public_key";
    /**
     * Base that getTestFileList prefixes to the main and patch file names in test-download mode.
     */
    private static final String TEST_DOWNLOAD_URL  = "http://buildserver.example/jenkins-win/app_data/";
    /**
     * A file of this name in sFilesDir switches on test-download mode the next time
     * checkResourcesCorrect runs.
     */
    private static final String TEST_DOWNLOAD_FILE  = ".testdownload";
    /**
     * Attribute names read from the manager node in init.
     */
    private static final String STOP_ON_ERROR = "stop_on_error";
    private static final String EXIT_REQUEST = "exit_request";
    private static final String CHECK_WIFI = "check_wifi";
    private static final String CLEAN_MODE = "clean";

    /**
     * Either the expansion-files directory or sFilesDir; set in initiateDownloadProcedure and used
     * both for downloads and for the free-space check.
     */
    private static String sDownloadFilesDir;
    /**
     * External files directory, or the internal one when external storage is unavailable.
     */
    private static String sFilesDir;
    /**
     * Empty string means no link was configured; an empty main link together with no game.pack
     * asset selects expansion mode.
     */
    private static String sDownloadLink;
    private static String sDownloadPatchLink;
    /**
     * Set once the marker file is seen; no shown code clears it.
     */
    private static boolean sTestDownload;
    /**
     * Set by checkResourcesCorrect and read by getFilesList to decide which archives go into the
     * download list.
     */
    private static boolean sDownloadMain;
    private static boolean sDownloadPatch;
    /**
     * Becomes true only at the end of initiateDownloadProcedure; until then the name and path
     * getters log an error and return "".
     */
    private static boolean sIsInited = false;
    private static boolean sExpansionFiles = false;
    /**
     * Set after the first successful free-space check and never cleared here, so later tryStart
     * calls skip straight to the Wi-Fi step.
     */
    private static boolean sMemoryChecked = false;
    private static boolean sPatchExists = false;
    private static boolean sStopOnError = false;
    private static boolean sExitRequest = false;
    private static boolean sGamePackInAssets = false;
    private static ArrayList<String> sFilesToDownload = new ArrayList<>();
    private static DownloadStateCallback sDownloadStateCallback = null;
    private static ActivityCallback sActivityCallback = null;
    private static ResourceManagerCallback sCallback;
    private static ResourcesDownloader sResourcesDownloader = null;
    private static String sPublicKey;
    /**
     * Remaining download size in bytes from the last checkSize; -1 until that runs.
     */
    private static double sDownloadSize = -1;
    private static boolean sDownloadIsNotNeeded = false;
    private static Activity sActivity;
    private static AskDownload sCheckWiFi = AskDownload.Never;
    private static CleanMode sCleanMode = CleanMode.All;

    /**
     * Request code for ResourceDownloaderActivity; handleActivityResult ignores results with any
     * other code.
     */
    private static final int REQUEST_CODE = 8268;

    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Caches remote sizes by URL so repeated size checks avoid network queries; a cached value
     * below 1024 is queried again.
     */
    private static HashMap<String, Integer> fileSizesMap = new HashMap<>();

    /**
     * Cleanup rule for sFilesDir in expansion mode: true for every name that is not hidden and not
     * .xml or .txt, so "data.bin" matches and "version.txt.old" does not.
     */
    private static Utils.DeleteFilter mExpansionFilesRule = new Utils.DeleteFilter() {

        @Override
        public boolean check(String fileName) {
            if (!fileName.startsWith(".") && !fileName.endsWith(".xml") && !fileName.endsWith(".txt")) {
                return true;
            }
            return false;
        }
    };

    /**
     * Cleanup rule for sFilesDir when downloading by link; it also spares .tmp and .zip, so
     * partial downloads and finished archives survive while "cache.bin" matches.
     */
    private static Utils.DeleteFilter mNonExpansionFilesRule = new Utils.DeleteFilter() {

        @Override
        public boolean check(String fileName) {
            if (!fileName.startsWith(".") && !fileName.endsWith(".xml") && !fileName.endsWith(".txt") && !fileName.endsWith(".tmp") && !fileName.endsWith(".zip")) {
                return true;
            }
            return false;
        }
    };

    /**
     * Matches by suffix without a dot, so "main.zip.tmp" and "version.txt.old" both match.
     */
    private static Utils.DeleteFilter mTmpFilesRule = new Utils.DeleteFilter() {

        @Override
        public boolean check(String fileName) {
            if (fileName.endsWith("tmp") || fileName.endsWith("old")) {
                return true;
            }
            return false;
        }
    };

    /**
     * Starts at true, so any file in the download directory not named main* or patch* is selected.
     * A main or patch file is kept only if it begins with the current expected name; a null
     * expected name keeps it. Example: with "main.5.x.obb" expected, "main.4.x.obb" fails
     * startsWith and is selected, while a patch file leaves isMain true because the main test
     * needs a "main" prefix.
     */
    private static Utils.DeleteFilter mDeleteOldExpansionFiles = new Utils.DeleteFilter() {

        @Override
        public boolean check(String fileName) {
            // The expected names come from the test-mode generator or from ApkExpansionFiles,
            // which may return null.
            boolean deleteFile = true;
            String mainExpansionFile;
            String patchExpansionFile;
            if (sTestDownload) {
                mainExpansionFile = getMainExpansionFileName();
            }else {
                mainExpansionFile = ApkExpansionFiles.getExpansionFileName(0);
            }
            if (sTestDownload) {
                patchExpansionFile = getPatchExpansionFileName();
            }else {
                patchExpansionFile = ApkExpansionFiles.getExpansionFileName(1);
            }
            if (fileName.startsWith("main") || fileName.startsWith("patch")) {
                boolean isMain = true;
                boolean isPatch = true;
                if (mainExpansionFile != null && fileName.startsWith("main")) {
                    if (fileName.startsWith(mainExpansionFile)) {
                        isMain = true;
                    }else {
                        isMain = false;
                    }
                }
                if (patchExpansionFile != null && fileName.startsWith("patch")) {
                    if (fileName.startsWith(patchExpansionFile)) {
                        isPatch = true;
                    }else {
                        isPatch = false;
                    }
                }
                if (!isMain || !isPatch) {
                    deleteFile = true;
                }else {
                    deleteFile = false;
                }
            }
            return deleteFile;
        }
    };

    /**
     * Unlike the expansion rule, this one starts at false, so only stale main or patch archives
     * are selected. An empty expected name matches every file through startsWith(""), so nothing
     * is selected when game.pack is in assets.
     */
    private static Utils.DeleteFilter mDeleteOldOtherVersions = new Utils.DeleteFilter() {

        @Override
        public boolean check(String fileName) {
            boolean deleteFile = false;
            String mainFileName = getMainFileName();
            String patchFileName = getPatchFileName();

            if (fileName.startsWith("main") || fileName.startsWith("patch")) {
                boolean isMain = true;
                boolean isPatch = true;
                if (mainFileName != null && fileName.startsWith("main")) {
                    if (fileName.startsWith(mainFileName)) {
                        isMain = true;
                    }else {
                        isMain = false;
                    }
                }
                if (patchFileName != null && fileName.startsWith("patch")) {
                    if (fileName.startsWith(patchFileName)) {
                        isPatch = true;
                    }else {
                        isPatch = false;
                    }
                }
                if (!isMain || !isPatch) {
                    deleteFile = true;
                }else {
                    deleteFile = false;
                }
            }
            return deleteFile;
        }
    };

    /**
     * downloadSucessfull runs after the archives pass the version check and their paths reach
     * native code; downloadStarted is an optional hook given the download activity.
     */
    public static abstract class ResourceManagerCallback {

        public abstract void downloadSucessfull();

        public abstract void downloadFailed();

        public void downloadStarted(Activity attachActivity) {

        }
    }

    private ResourcesManager() {
    }

    /**
     * In expansion mode the check is started by the ApkExpansionFiles callback set in
     * initiateDownloadProcedure, so this only runs it directly otherwise or when no download is
     * needed.
     */
    public static void checkResources() {
        if (!sExpansionFiles || sDownloadIsNotNeeded) {
            checkResourcesCorrect();
        }
    }

    /**
     * Host activities forward results here; only the downloaded and failed codes are acted on, and
     * any other result code is ignored.
     */
    public static void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == ResourceDownloaderActivity.RESULT_DOWNLOADED) {
                resourcesDownloaded();
            } else if (resultCode == ResourceDownloaderActivity.RESULT_FAILED) {
                resourcesDownloadFailed();
            }
        }
    }

    /**
     * Throws once a previous init has run to completion; an init that stopped to wait for
     * permissions leaves sIsInited false.
     */
    public static void init(final Activity activity, final Node resManager, final String platform, final ResourceManagerCallback callback) throws TelvinixException {
        if (sIsInited) {
            throw new TelvinixException();
        }

        sActivity = activity;
        sCallback = callback;
        sPublicKey = com.telvinix.Utils.getStringResource(sActivity, PUBLIC_KEY);

        // getExternalFilesDir returns null when external storage is not available, hence the
        // fallback to internal storage.
        File filesDir = sActivity.getExternalFilesDir(null);

        if (filesDir == null) {
            filesDir = sActivity.getFilesDir();
        }

        sFilesDir = filesDir.getPath();

        NamedNodeMap managerAttributes = resManager.getAttributes();

        Node stopOnError = managerAttributes.getNamedItem(STOP_ON_ERROR);
        if (stopOnError != null) {
            sStopOnError = Boolean.parseBoolean(stopOnError.getNodeValue());
        }

        Node exitRequest = managerAttributes.getNamedItem(EXIT_REQUEST);
        if (exitRequest != null) {
            sExitRequest = Boolean.parseBoolean(exitRequest.getNodeValue());
        }

        Node checkWiFi = managerAttributes.getNamedItem(CHECK_WIFI);
        if (checkWiFi != null) {
            // Reset first so an unrecognised value such as "always" ends as Never instead of
            // raising.
            sCheckWiFi = AskDownload.Never;
            String checkWiFiValue = checkWiFi.getNodeValue();
            try {
                sCheckWiFi = AskDownload.valueOf(checkWiFiValue);
            }catch (IllegalArgumentException | NullPointerException e) {
            }
        }

        Node clean = managerAttributes.getNamedItem(CLEAN_MODE);
        if (clean != null) {
            // As with check_wifi, a value that does not match an enum name falls back to All.
            sCleanMode = CleanMode.All;
            String cleanValue = clean.getNodeValue();
            try {
                sCleanMode = CleanMode.valueOf(cleanValue);
            }catch (IllegalArgumentException | NullPointerException e) {
            }
        }

        // Config child used when no node matches the given platform name; the "default" attribute
        // overrides it.
        String platformTag = "Phone";
        Node defaultNode = managerAttributes.getNamedItem(DEFAULT);
        if (defaultNode != null) {
            platformTag = defaultNode.getNodeValue();
        }

        // Links start empty; with no platform, or a manager node with no children, both stay empty
        // and expansion mode is chosen unless game.pack exists.
        sDownloadLink = "";
        sDownloadPatchLink = "";

        // Tries the platform node, then the default tag; if neither exists, or the chosen node has
        // no main child, init throws. The link attributes themselves are optional.
        if (null != platform && platform.length() > 0 && resManager.getChildNodes().getLength() > 0) {
            Node configNode = getChildNodeByName(resManager, platform);
            if (configNode == null) {
                configNode = getChildNodeByName(resManager, platformTag);
                if (configNode == null) {
                    throw new TelvinixException();
                }
            }

            Node mainFile = getChildNodeByName(configNode, "main");
            Node patchFile = getChildNodeByName(configNode, "patch");
            if (mainFile == null) {
                throw new TelvinixException();
            }
            NamedNodeMap mainAttributes = mainFile.getAttributes();
            Node mainLink = mainAttributes.getNamedItem("link");
            if (mainLink != null) {
                sDownloadLink = mainLink.getNodeValue();
            }

            if (patchFile != null) {
                NamedNodeMap patchAttributes = patchFile.getAttributes();
                Node patchLink = patchAttributes.getNamedItem("link");
                if (patchLink != null) {
                    sDownloadPatchLink = patchLink.getNodeValue();
                }
            }
        }

        sGamePackInAssets = Utils.isFileInAssets(activity, GAME_PACK);

        // Example: a main link set gives direct-download mode into sFilesDir, while no main link
        // and no game.pack gives expansion mode.
        sExpansionFiles = ((sDownloadLink == null || sDownloadLink.length() <= 0) && !sGamePackInAssets);
        sPatchExists = !(sDownloadPatchLink == null || sDownloadPatchLink.length() <= 0);
        // Either the marker file or a bundled game.pack makes checkResourcesCorrect skip straight
        // to resourcesDownloaded.
        sDownloadIsNotNeeded = new File(sFilesDir, FORCE_START).exists() || sGamePackInAssets;

        initiateDownloadProcedure();
    }

    /**
     * On Android M and above in expansion mode, missing storage permission triggers a request and
     * an early return with sIsInited still false. onRequestPermissionsResult then calls this
     * method again.
     */
    private static void initiateDownloadProcedure() throws TelvinixException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            boolean readNotGranted = ActivityCompat.checkSelfPermission(sActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            boolean writeNotGranted = ActivityCompat.checkSelfPermission(sActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

            if (sExpansionFiles && (readNotGranted || writeNotGranted)) {
                ActivityCompat.requestPermissions(sActivity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE_PERMISSION);
                return;
            }
        }

        sDownloadFilesDir = sExpansionFiles ? ApkExpansionFiles.getExpansionFilesDir(sActivity) : sFilesDir;

        if (sExpansionFiles) {
            if (!sDownloadIsNotNeeded) {
                // The callback is set only when a check will follow; success and error both run
                // checkResourcesCorrect on the UI thread, so a lookup error still leads to the
                // normal version check.
                ApkExpansionFiles.setCallback(new ApkExpansionFilesCallback() {

                    @Override
                    public void onSuccess() {
                        sActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                checkResourcesCorrect();
                            }
                        });
                    }

                    @Override
                    public void onError(final int ldca1Errors) {
                        sActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                checkResourcesCorrect();
                            }
                        });
                    }
                });
            }
            ApkExpansionFiles.start(sActivity.getApplicationContext(), sPublicKey);
        }

        // Created before sIsInited is set; setDownloadStateCallback and the size queries rely on
        // it being non-null.
        sResourcesDownloader = new ResourcesDownloader(sDownloadFilesDir);

        sIsInited = true;

        // WaitActivity covers the expansion lookup and is closed at the start of
        // checkResourcesCorrect.
        if (sExpansionFiles && !sDownloadIsNotNeeded) {
            Intent intent = new Intent(sActivity, WaitActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sActivity.startActivity(intent);
        }
    }

    /**
     * Any denied permission fails the whole procedure through the callback. An empty grantResults
     * array passes the loop and retries initialization.
     */
    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) throws TelvinixException {
        if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    resourcesDownloadFailed();
                    return;
                }
            }
            if (!sIsInited) {
                initiateDownloadProcedure();
            }
        }
    }

    /**
     * Re-runs the full version check, which stops any running download before deciding again.
     */
    public static void onNewIntent() {
        checkResourcesCorrect();
    }

    /**
     * In direct-download mode sDownloadFilesDir equals sFilesDir, so both filters are applied to
     * the same directory.
     */
    static void deleteExistingResources() {
        if (sCleanMode == CleanMode.All) {
            Utils.deleteFileOnFileSystem(sDownloadFilesDir, sExpansionFiles ? mDeleteOldExpansionFiles : mDeleteOldOtherVersions);
            Utils.deleteFileOnFileSystem(sFilesDir, sExpansionFiles ? mExpansionFilesRule : mNonExpansionFilesRule);
        }
        else if (sCleanMode == CleanMode.Obb && sExpansionFiles) {
            Utils.deleteFileOnFileSystem(sDownloadFilesDir, mDeleteOldExpansionFiles);
            Utils.deleteFileOnFileSystem(sFilesDir, mExpansionFilesRule);
        }
    }

    /**
     * Starts downloading only if the activity has already registered both callbacks.
     */
    static void downloadStarted(ResourceDownloaderActivity resourceDownloaderActivity) {
        sCallback.downloadStarted(resourceDownloaderActivity);
        if (sDownloadStateCallback != null && sActivityCallback != null) {
            startDownload();
        }
    }

    /**
     * Returns a flat list alternating a URL and its local ".tmp" name. In expansion mode the main
     * entry needs at least one expansion file and the patch entry needs exactly two.
     */
    static ArrayList<String> getFilesList() {
        if (sTestDownload) {
            return getTestFileList();
        }

        ArrayList<String> fileUrls = new ArrayList<>();

        if (sExpansionFiles) {
            if (sDownloadMain && ApkExpansionFiles.getExpansionFilesCount() != 0) {
                fileUrls.add(ApkExpansionFiles.getExpansionURL(0));
                fileUrls.add(ApkExpansionFiles.getExpansionFileName(0) + ".tmp");
            }
            if (sDownloadPatch && ApkExpansionFiles.getExpansionFilesCount() == 2) {
                fileUrls.add(ApkExpansionFiles.getExpansionURL(1));
                fileUrls.add(ApkExpansionFiles.getExpansionFileName(1) + ".tmp");
            }
        } else {
            if (sDownloadMain) {
                fileUrls.add(sDownloadLink);
                fileUrls.add(Utils.extractFileNameFromLink(sDownloadLink) + ".tmp");
            }
            if (sDownloadPatch) {
                fileUrls.add(sDownloadPatchLink);
                fileUrls.add(Utils.extractFileNameFromLink(sDownloadPatchLink) + ".tmp");
            }
        }
        return fileUrls;
    }

    static void setActivityCallback(ActivityCallback activityCallback) {
        sActivityCallback = activityCallback;
    }

    /**
     * Requires a completed init, since it forwards the callback to sResourcesDownloader.
     */
    static void setDownloadStateCallback(DownloadStateCallback downloadStateCallback) {
        sDownloadStateCallback = downloadStateCallback;
        sResourcesDownloader.setCallback(sDownloadStateCallback);
    }

    /**
     * Outside test mode, expansion downloads first re-check the license; a license failure reports
     * through error() without reaching tryStart.
     */
    static void startDownload() {
        if (sDownloadStateCallback != null && sActivityCallback != null) {
            sActivityCallback.closeAlert();

            if (sExpansionFiles && !sTestDownload) {
                ApkExpansionFiles.checkLicense(sActivity, sPublicKey, new ApkExpansionFilesCallback() {

                    @Override
                    public void onSuccess() {
                        tryStart();
                    }

                    @Override
                    public void onError(final int ldca1Errors) {
                        error();
                    }
                });
            } else {
                tryStart();
            }
        }
    }

    /**
     * Steps in order: the remote size must be positive, free space is checked once, then the
     * activity confirms Wi-Fi, and only then does the downloader start. After the space check
     * passes, startDownload runs again, repeating the license and size checks before reaching the
     * Wi-Fi step.
     */
    private static void tryStart() {
        if (checkSize()) {
            if (!sMemoryChecked) {
                double freeSpace = Utils.getAvailableMemory(sDownloadFilesDir);
                double expectedSize = sDownloadSize;
                if (freeSpace < expectedSize) {
                    // Bytes to whole MiB, truncated. Example: 500 MiB free and 800 MiB needed
                    // formats the message with 500, 800 and 300.
                    int freeMb = (int) (freeSpace / 1048576);
                    int expectedMb = (int) (expectedSize / 1048576);
                    sDownloadStateCallback.onError(String.format(com.telvinix.Utils.getStringResource(sActivity, "no_free_memory_message"), freeMb, expectedMb, (expectedMb - freeMb)));
                } else {
                    sMemoryChecked = true;
                    startDownload();
                }
            } else if (!sActivityCallback.isWiFiChecked()) {
                sActivityCallback.checkWiFi(sDownloadSize);
            } else {
                sResourcesDownloader.start();
            }
        } else {
            error();
        }
    }

    /**
     * Reports the failure from a new thread rather than the calling one.
     */
    private static void error() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sDownloadStateCallback.onError();
            }
        }).start();
    }

    /**
     * Does nothing until the download activity has registered both callbacks.
     */
    static void stopDownload() {
        if (sDownloadStateCallback != null && sActivityCallback != null) {
            sResourcesDownloader.stop();
        }
    }

    /**
     * The main archive must carry the assets version. The patch is compared only when its path is
     * non-empty and the file exists, so a missing patch file passes.
     */
    private static boolean checkDownloadedResources() {
        if (sDownloadIsNotNeeded) {
            return true;
        }
        if (Utils.getAssetsFileValue(VERSION_FILE, sActivity) != Utils.getZipFileValue(getMainFilePath(), VERSION_FILE)) {
            return false;
        } else if (getPatchFilePath() == null || getPatchFilePath().length() <= 0 || !new File(getPatchFilePath()).exists()) {
            return true;
        } else {
            if (Utils.getAssetsFileValue(VERSION_PATCH_FILE, sActivity) != Utils.getZipFileValue(getPatchFilePath(), VERSION_PATCH_FILE)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns true when the patch file exists with the asset patch version, or when no patch is
     * expected: an empty patch path in expansion mode, or no patch link otherwise.
     */
    private static boolean checkPatchCorrect(long versionPatch) {
        boolean downloadNeeded = true;

        if (new File(getPatchFilePath()).exists()) {
            if (Utils.getZipFileValue(getPatchFilePath(), VERSION_PATCH_FILE) == versionPatch) {
                downloadNeeded = false;
            }
        }

        if (downloadNeeded) {
            if (sExpansionFiles) {
                if (getPatchFilePath().equals("")) {
                    downloadNeeded = false;
                }
            } else {
                if (!sPatchExists) {
                    downloadNeeded = false;
                }
            }
        }

        return !downloadNeeded;
    }

    private static void checkResourcesCorrect() {
        if (sExpansionFiles && !sDownloadIsNotNeeded) {
            WaitActivity.close();
        }

        // This shortcut still goes through resourcesDownloaded, which accepts immediately because
        // checkDownloadedResources returns true in this case.
        if (sDownloadIsNotNeeded) {
            resourcesDownloaded();
            return;
        }

        // Stops any running download before the files it writes to are cleaned and re-checked.
        stopDownload();

        if (new File(sFilesDir, TEST_DOWNLOAD_FILE).exists()) {
            sTestDownload = true;
        }

        deleteExistingResources();

        boolean downloadNeeded = false;

        // -1 marks a missing or empty asset version file; without it no archive can be validated,
        // so the check fails.
        long versionMain = Utils.getAssetsFileValue(VERSION_FILE, sActivity);
        if (versionMain == -1) {
            Utils.logError("File " + VERSION_FILE + " is empty or does not exists in assets");
            resourcesDownloadFailed();
            return;
        }

        long versionPatch = -1;

        try {
            versionPatch = Utils.getAssetsFileValue(VERSION_PATCH_FILE, sActivity);
        }
        catch(NullPointerException e){

        }

        // A missing patch version is tolerated unless a patch link was configured.
        if (versionPatch == -1 && sPatchExists) {
            Utils.logError("File " + VERSION_PATCH_FILE + " is empty or does not exists in assets but game.xml contains record about patch file");
            resourcesDownloadFailed();
            return;
        }

        // The .old marker holds the asset version from when a download began. If it no longer
        // holds the current version, partial .tmp files belong to an older build and are removed,
        // but only in All mode.
        if(new File(sFilesDir, VERSION_FILE + ".old").exists() && !Utils.checkFileValue(new File(sFilesDir, VERSION_FILE + ".old"), versionMain)) {
            if (sCleanMode == CleanMode.All) {
                Utils.deleteFileOnFileSystem(sFilesDir, mTmpFilesRule);
            }
        }

        // Same stale-partial cleanup for the patch, applied only when the main archive already
        // exists.
        if(new File(sFilesDir, VERSION_PATCH_FILE + ".old").exists() && !Utils.checkFileValue(new File(sFilesDir, VERSION_PATCH_FILE + ".old"), versionPatch)
                && new File(getMainFilePath()).exists()) {
            if (sCleanMode == CleanMode.All) {
                Utils.deleteFileOnFileSystem(sFilesDir, mTmpFilesRule);
            }
        }

        boolean mainFileCorrect = new File(getMainFilePath()).exists() && Utils.getZipFileValue(getMainFilePath(), VERSION_FILE) == versionMain;

        if (!mainFileCorrect) {
            downloadNeeded = true;
            sDownloadMain = true;
        } else {
            sDownloadMain = false;
        }

        boolean patchFileCorrect = checkPatchCorrect(versionPatch);
        if (!patchFileCorrect) {
            downloadNeeded = true;
            sDownloadPatch = true;
        } else {
            sDownloadPatch = false;
        }

        // With both archives current, outdated expansion versions are removed and the result is
        // accepted.
        if (!downloadNeeded) {
            if (sExpansionFiles) {
                ApkExpansionFiles.deleteOldVersion(Utils.extractFileNameFromLink(getMainFilePath()));
                ApkExpansionFiles.deleteOldVersion(Utils.extractFileNameFromLink(getPatchFilePath()));
            }
            resourcesDownloaded();
            return;
        } else if (sExpansionFiles && sTestDownload && getSize() == 0 && checkDownloadedResources()) {
            resourcesDownloaded();
            return;
        }

        // Writes the .old marker only when none exists, so it keeps the version for which the
        // first partial download started.
        if (sDownloadMain) {
            try {
                Utils.unpackAssetsFile(VERSION_FILE, sActivity, new File(sFilesDir));
                File newVersion = new File(sFilesDir, VERSION_FILE);
                File oldVersion = new File(sFilesDir, VERSION_FILE + ".old");
                if (!oldVersion.exists()) {
                    newVersion.renameTo(oldVersion);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (sDownloadPatch) {
            try {
                Utils.unpackAssetsFile(VERSION_PATCH_FILE, sActivity, new File(sFilesDir));
                File newVersion = new File(sFilesDir, VERSION_PATCH_FILE);
                File oldVersion = new File(sFilesDir, VERSION_PATCH_FILE + ".old");
                if (!oldVersion.exists()) {
                    newVersion.renameTo(oldVersion);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        Intent intent = new Intent(sActivity, ResourceDownloaderActivity.class);
        intent.putExtra("checkWiFi", sCheckWiFi);
        intent.putExtra("stopOnError", sStopOnError);
        intent.putExtra("exitQuery", sExitRequest);
        // SINGLE_TOP delivers repeated launches to an open download activity instead of stacking
        // new ones.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        sActivity.startActivityForResult(intent, REQUEST_CODE);
        NetworkWatcher.enable(sActivity);
    }

    /**
     * Stores the remaining size for tryStart and the Wi-Fi prompt; -1 from a failed size query and
     * 0 both count as failure.
     */
    private static boolean checkSize() {
        sDownloadSize = getSize();
        Utils.logError(Integer.valueOf((int) (sDownloadSize / 1024 / 1024)).toString());
        if (sDownloadSize > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sends a HEAD request on a separate thread and joins it at once, so the caller blocks but the
     * request stays off Android's main thread. Any exception, or any status other than 200,
     * returns false.
     */
    private static boolean existsFileOnServer(final String URLName) {
        final AtomicBoolean result = new AtomicBoolean(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isFileExists = false;
                try {
                    // This setter is static, so it turns off redirect following for every
                    // HttpURLConnection in the process; a redirect therefore returns false.
                    HttpURLConnection.setFollowRedirects(false);
                    HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
                    con.setRequestMethod("HEAD");
                    isFileExists = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result.set(isFileExists);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result.get();
    }

    /**
     * Searches only direct children and returns the first exact name match, or null.
     */
    private static Node getChildNodeByName(final Node parent, final String name) {
        NodeList allNodes = parent.getChildNodes();
        for (int n = 0; n < allNodes.getLength(); n++) {
            Node child = allNodes.item(n);
            if (child.getNodeName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Test mode builds "main.<versionCode>.<package>.zip", for example
     * "main.12.com.example.game.zip". A failed version lookup leaves an empty segment. Otherwise
     * it uses the ApkExpansionFiles name, falling back to the last main .obb or .zip that list()
     * returns, and returns "" when none is found.
     */
    private static String getMainExpansionFileName() {
        String expansionFilesDir = ApkExpansionFiles.getExpansionFilesDir();
        if (sTestDownload) {
            String versionCode = "";
            try {
                versionCode = String.valueOf(sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return "main." + versionCode + "." + sActivity.getPackageName() + ".zip";
        } else {
            String expansionFile = ApkExpansionFiles.getExpansionFileName(0);
            if (expansionFile == null) {
                for (String fileName : new File(expansionFilesDir).list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (name.startsWith("main.")) && (name.endsWith(".obb") || (name.endsWith(".zip"))) ;
                    }
                })) {
                    expansionFile = fileName;
                }
            }
            if (expansionFile != null) {
                return expansionFile;
            } else {
                return "";
            }
        }
    }

    /**
     * Directory and name are joined directly, with no separator added; an empty name gives "".
     */
    private static String getMainExpansionFilePath() {
        String fileName = getMainFileName();
        String expansionFilesDir = ApkExpansionFiles.getExpansionFilesDir();
        return (fileName != null && fileName.length() != 0) ? expansionFilesDir + fileName : "";
    }

    /**
     * Returns "" before init and when game.pack is in assets, which makes the cleanup prefix test
     * match every file.
     */
    private static String getMainFileName() {
        if (sIsInited) {
            if (sExpansionFiles) {
                return getMainExpansionFileName();
            } else if (sGamePackInAssets) {
                return "";
            } else {
                return Utils.extractFileNameFromLink(sDownloadLink);
            }
        } else {
            Utils.logError("You should init ResourceManager...");
            return "";
        }
    }

    /**
     * Same dispatch as getMainFileName, but produces full paths under sFilesDir for link
     * downloads.
     */
    private static String getMainFilePath() {
        if (sIsInited) {
            if (sExpansionFiles) {
                return getMainExpansionFilePath();
            } else if (sGamePackInAssets) {
                return "";
            } else {
                return getResourceFilePath(sDownloadLink);
            }
        } else {
            Utils.logError("You should init ResourceManager...");
            return "";
        }
    }

    /**
     * Patch counterpart of getMainExpansionFileName, using index 1 and the "patch." prefix.
     */
    private static String getPatchExpansionFileName() {
        String expansionFilesDir = ApkExpansionFiles.getExpansionFilesDir();
        if (sTestDownload) {
            String versionCode = "";
            try {
                versionCode = String.valueOf(sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return "patch." + versionCode + "." + sActivity.getPackageName() + ".zip";
        } else {
            String expansionFile = ApkExpansionFiles.getExpansionFileName(1);
            if (expansionFile == null) {
                for (String fileName : new File(expansionFilesDir).list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (name.startsWith("patch.")) && (name.endsWith(".obb") || (name.endsWith(".zip"))) ;
                    }
                })) {
                    expansionFile = fileName;
                }
            }
            if (expansionFile != null) {
                return expansionFile;
            } else {
                return "";
            }
        }
    }

    private static String getPatchExpansionFilePath() {
        String expansionFilesDir = ApkExpansionFiles.getExpansionFilesDir();
        String fileName = getPatchFileName();
        return (fileName != null && fileName.length() != 0) ? expansionFilesDir + fileName : "";
    }

    private static String getPatchFileName() {
        if (sIsInited) {
            if (sExpansionFiles) {
                return getPatchExpansionFileName();
            } else if (sGamePackInAssets) {
                return "";
            } else {
                return Utils.extractFileNameFromLink(sDownloadPatchLink);
            }
        } else {
            Utils.logError("You should init ResourceManager...");
            return "";
        }
    }

    /**
     * Unlike getPatchFileName, the link branch depends on sPatchExists, so no configured patch
     * link gives "" here.
     */
    private static String getPatchFilePath() {
        if (sIsInited) {
            if (sExpansionFiles) {
                return getPatchExpansionFilePath();
            }else if (sPatchExists) {
                return getResourceFilePath(sDownloadPatchLink);
            }else {
                return "";
            }
        } else {
            Utils.logError("You should init ResourceManager...");
            return "";
        }
    }

    /**
     * Builds the local path by joining sFilesDir and the file name with "/".
     */
    private static String getResourceFilePath(String link) {
        String fileName = Utils.extractFileNameFromLink(link);
        return (sFilesDir + "/" + fileName);
    }

    /**
     * Sums the remote sizes of the URL entries; any size under 1024 bytes is treated as a failed
     * query and returns -1. The bytes already saved in the .tmp files are then subtracted, so the
     * result is what is left to fetch.
     */
    private static double getSize() {
        ArrayList<String> files = getFilesList();
        double result = 0;
        // the list holds pairs of (url, local file name)
        for (int i = 0; i < files.size(); i += 2) {
            if (!fileSizesMap.containsKey(files.get(i)) || fileSizesMap.get(files.get(i)) < 1024) {
                int size = sResourcesDownloader.getFileSize(files.get(i));
                if (size < 1024) {
                    return -1;
                } else {
                    result += size;
                    fileSizesMap.put(files.get(i), size);
                }
            } else {
                result += fileSizesMap.get(files.get(i));
            }
        }
        // File.length is 0 for missing files. Example: a 300 MiB main, a 50 MiB patch and a 100
        // MiB main .tmp give 250 MiB.
        result -= (new File(getMainFilePath() + ".tmp")).length();
        result -= (new File(getPatchFilePath() + ".tmp")).length();
        return result;
    }

    /**
     * Files missing from the test server are logged and left out, so the list may be empty and
     * getSize then returns 0 or less.
     */
    private static ArrayList<String> getTestFileList() {
        ArrayList<String> fileUrls = new ArrayList<>();

        if (sDownloadMain) {
            String fileName = getMainFileName();
            String fileURL = TEST_DOWNLOAD_URL + fileName;
            if (existsFileOnServer(fileURL)) {
                fileUrls.add(fileURL);
                fileUrls.add(fileName + ".tmp");
            } else {
                Log.e("TelvinixResourcesManager", "Main file is not found on test server");
            }
        }

        if (sDownloadPatch) {
            String fileName = getPatchFileName();
            String fileURL = TEST_DOWNLOAD_URL + fileName;
            if (existsFileOnServer(fileURL)) {
                fileUrls.add(fileURL);
                fileUrls.add(fileName + ".tmp");
            } else {
                Log.e("TelvinixResourcesManager", "Patch file is not found on test server");
            }
        }

        return fileUrls;
    }

    /**
     * If verification fails, the full check runs again, which may start a new download. Success
     * clears the tmp and old files in All mode, then passes the paths to native code.
     */
    private static void resourcesDownloaded() {
        if (!checkDownloadedResources()) {
            checkResourcesCorrect();
            return;
        }
        if (sCleanMode == CleanMode.All) {
            Utils.deleteFileOnFileSystem(sFilesDir, mTmpFilesRule);
        }
        setResourcesPaths(getMainFilePath(), getPatchFilePath());
        NetworkWatcher.disable(sActivity);
        sCallback.downloadSucessfull();
    }

    /**
     * Failure also stops any running download and turns off the network watcher before notifying
     * the callback.
     */
    private static void resourcesDownloadFailed() {
        NetworkWatcher.disable(sActivity);
        stopDownload();
        sCallback.downloadFailed();
    }

    /**
     * Implemented in native code; either argument may be "" when that archive has no path.
     */
    private static native void setResourcesPaths(String mainFilePath, String patchFilePath);
}
