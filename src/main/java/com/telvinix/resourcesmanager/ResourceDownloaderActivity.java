/*
 * Runs the download screen. onCreate reads the Wi-Fi policy, stopOnError and exitQuery from the
 * intent extras, then registers itself with ResourcesManager as both screen and progress callback
 * before reporting the start. checkWiFi, when called, either starts the download at once or asks
 * first. Progress, finish and error reports may come from the download thread, so each is moved to
 * the UI thread. Only one dialog is kept in mAlert at a time, and user exits go through exit(),
 * which may ask first and then gives up.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The downloader screen: asks about Wi-Fi when the settings want it, shows the progress and the
 * errors (retry or exit). Its result is 2 when the resources are downloaded, 1 when the user gives up.
 */
public class ResourceDownloaderActivity extends Activity implements ActivityCallback, DownloadStateCallback {

    /**
     * Passed to setResult by onFinish and giveUp respectively.
     */
    static final int RESULT_DOWNLOADED = 2;
    static final int RESULT_FAILED = 1;
    /**
     * Bytes per megabyte (1024 * 1024); the dialog and progress texts divide byte counts by it, so
     * 52428800 bytes shows as 50.0.
     */
    private static final double MEGABYTE = 1048576.0;

    private ProgressBar mProgressBar;
    private TextView mPercentsText;
    private TextView mInfoText;
    /**
     * The dialog on screen, or null; showAlert dismisses the old one first so dialogs do not
     * stack.
     */
    private AlertDialog mAlert = null;
    private ResourcesManager.AskDownload mCheckWiFi;
    private boolean mStopOnError;
    private boolean mExitQuery;
    /**
     * Set once the user agreed or no question was needed; ResourcesManager reads it through
     * isWiFiChecked.
     */
    private boolean mWiFiChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_resources);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBarDownload);
        mPercentsText = (TextView) findViewById(R.id.textDownloadPercents);
        mInfoText = (TextView) findViewById(R.id.info);
        mInfoText.setText(R.string.loader_checking_progress);

        // A missing extra gives null, which matches neither Never nor Only3G, so checkWiFi then
        // shows the question.
        mCheckWiFi = (ResourcesManager.AskDownload) getIntent().getSerializableExtra("checkWiFi");
        mStopOnError = getIntent().getBooleanExtra("stopOnError", false);
        mExitQuery = getIntent().getBooleanExtra("exitQuery", false);

        // Both callbacks are registered before downloadStarted, so anything that call triggers can
        // already reach this screen.
        ResourcesManager.setActivityCallback(this);
        ResourcesManager.setDownloadStateCallback(this);
        ResourcesManager.downloadStarted(this);
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    public void closeAlert() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public boolean isWiFiChecked() {
        return mWiFiChecked;
    }

    @Override
    public void checkWiFi(final double downloadSize) {
        // Never skips the question; Only3G skips it only on Wi-Fi and on mobile data falls through
        // to the dialog like any other policy value.
        if (mCheckWiFi == ResourcesManager.AskDownload.Never
                || (mCheckWiFi == ResourcesManager.AskDownload.Only3G && isOnWiFi())) {
            mWiFiChecked = true;
            ResourcesManager.startDownload();
            return;
        }
        // downloadSize is in bytes and the message shows megabytes, e.g. 104857600 becomes 100.0.
        showAlert(new AlertDialog.Builder(this)
                .setMessage(getString(R.string.loader_wifi_message, downloadSize / MEGABYTE))
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWiFiChecked = true;
                        ResourcesManager.startDownload();
                    }
                })
                .setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                }));
    }

    @Override
    public void onProgress(final long downloaded, final long total) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Multiplying before dividing keeps the percentage exact in long arithmetic:
                // 5242880 of 10485760 bytes gives 50; the cast to int comes after the division.
                int percents = (int) (downloaded * 100 / total);
                mProgressBar.setProgress(percents);
                mPercentsText.setText(percents + "%");
                mInfoText.setText(getString(R.string.loader_downloading_progress, downloaded / MEGABYTE, total / MEGABYTE));
            }
        });
    }

    @Override
    public void onFinish() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Tells the caller the resources are in place.
                setResult(RESULT_DOWNLOADED);
                finish();
            }
        });
    }

    @Override
    public void onError() {
        onError(getString(R.string.network_connection_error_ko));
    }

    @Override
    public void onError(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ResourceDownloaderActivity.this)
                        .setTitle(R.string.error_dialog_caption)
                        .setMessage(message)
                        .setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                // With stopOnError the only button is Exit; otherwise Retry restarts the download
                // through ResourcesManager.
                if (!mStopOnError) {
                    builder.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ResourcesManager.startDownload();
                        }
                    });
                }
                showAlert(builder);
            }
        });
    }

    private void showAlert(final AlertDialog.Builder builder) {
        closeAlert();
        // Not cancelable, so Back or a touch outside cannot dismiss the dialog without a choice.
        mAlert = builder.setCancelable(false).show();
    }

    private void exit() {
        // Without exitQuery, Back and Exit give up at once; with it a yes/no dialog asks first,
        // and No only closes the dialog.
        if (!mExitQuery) {
            giveUp();
            return;
        }
        showAlert(new AlertDialog.Builder(this)
                .setMessage(R.string.quit)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        giveUp();
                    }
                })
                .setNegativeButton(R.string.no, null));
    }

    private void giveUp() {
        // Stops the download before reporting failure and closing the screen.
        ResourcesManager.stopDownload();
        setResult(RESULT_FAILED);
        finish();
    }

    private boolean isOnWiFi() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only the active network's type counts; no active network gives false, so Only3G then
        // asks.
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
