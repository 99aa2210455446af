/*
 * Downloads a package whose link comes from a remote JSON config and hands it to CommandUtil for
 * install, with each step passed as a message code between a background HandlerThread and the main
 * thread. An install click posts 2 to the worker, which fetches the link and posts 4. The UI
 * thread then builds a DownloadManager request and posts 1. The worker enqueues it and posts 5,
 * and the UI thread starts polling with 3. Each poll posts itself again every second until success
 * (10, then 6), failure (9) or a stall. mButtonType records the current step and decides what a
 * click does.
 */
package com.garvolia.googleinstaller;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

public class ApkInstallActivity
        extends Activity {
    private TextView mStatusTextView;
    private Button mButton;
    private ProgressBar mProgressBar;

    private TextView mInstallTextView;

    private DownloadManager mDownloadManager;
    private DownloadManager.Request mRequest;
    /**
     * Stays 0 until the worker enqueues the request; startQuery and cancelDownload read 0 as
     * nothing enqueued.
     */
    private long mDownloadId;
    /**
     * Picks the click action; DISABLED has no case in the click switch, so clicks do nothing while
     * it is set.
     */
    private ButtonType mButtonType;

    /**
     * Holds the config's "link" value; it is empty when the fetch failed or the status was not
     * 200, and downloadApk treats that as a timeout.
     */
    private static String mInnerDownloadUrl = "";


    /**
     * Last byte count seen by isFailed, and how many polls in a row it has stayed the same;
     * startQuery resets both before polling begins.
     */
    private int mProgress;
    private int mDuration;

    /**
     * These are static, so each onCreate replaces them; each handler holds its activity only
     * weakly.
     */
    private static ChildThreadHandler mChildThreadHandler;
    private static UIHandler mUIHandler;
    private HandlerThread mChildThread;

    // Handles 1 (enqueue), 2 (fetch download url), 3 (poll progress) and 7 (reboot) off the UI thread
    private static class ChildThreadHandler extends Handler {
        private final WeakReference<ApkInstallActivity> mActivity;

        ChildThreadHandler(ApkInstallActivity apkInstallActivity, Looper looper) {
            super(looper);
            mActivity = new WeakReference<>(apkInstallActivity);
        }

        @Override
        public void handleMessage(Message message) {

            super.handleMessage(message);

            // The activity may have been collected while the message waited; the message is then
            // dropped.
            ApkInstallActivity apkInstallActivity = mActivity.get();
            if (apkInstallActivity == null) {
                return;
            }

            switch (message.what) {
                case 1: {
                    // The enqueue runs on the worker, then step 5 tells the UI thread to start
                    // polling with the new id.
                    apkInstallActivity.mDownloadId = apkInstallActivity.mDownloadManager.enqueue(apkInstallActivity.mRequest);
                    Message msg = Message.obtain();
                    msg.what = 5;
                    mUIHandler.sendMessage(msg);
                    break;
                }
                case 3: {
                    apkInstallActivity.updateProgress();
                    break;
                }
                case 7: {
                    CommandUtil.rebootDevice();
                    break;
                }
                case 2: {
                    // A system property can override the base URL; which config name is appended
                    // depends on whether the API level is exactly 23 (M).
                    String configUrl = System.getProperty("googleinstaller.config_url", "https://config.example/api/toolbox/item/config/");
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        Log.d("ApkInstallActivity", "SDK == M");
                        mInnerDownloadUrl = apkInstallActivity.readJson(configUrl + "googleapp6.0_config");
                    } else {
                        Log.d("ApkInstallActivity", "SDK > M");
                        mInnerDownloadUrl = apkInstallActivity.readJson(configUrl + "googleapp11.2_config");
                    }
                    // Step 4 is posted even after a failed fetch, so downloadApk sees the empty
                    // link and shows the timeout state.
                    Message msg = Message.obtain();
                    msg.what = 4;
                    mUIHandler.sendMessage(msg);
                    break;
                }
            }

        }
    }

    // Handles UI updates: 4 download, 5 start query, 6 success, 8 progress text, 9 failure, 10 unzip animation, 11 timeout
    private static class UIHandler extends Handler {
        private final WeakReference<ApkInstallActivity> mActivity;

        UIHandler(ApkInstallActivity apkInstallActivity, Looper looper) {
            super(looper);
            mActivity = new WeakReference<>(apkInstallActivity);

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ApkInstallActivity apkInstallActivity = mActivity.get();
            if (apkInstallActivity == null) {
                return;
            }

            switch (msg.what) {
                case 9: {
                    apkInstallActivity.downloadFailed();
                    break;
                }
                case 5: {
                    apkInstallActivity.startQuery();
                    break;
                }
                case 6: {
                    apkInstallActivity.downloadSuccess();
                    break;
                }
                case 11: {
                    apkInstallActivity.connectTimeout();
                    break;
                }
                case 4: {
                    apkInstallActivity.downloadApk();
                    break;
                }
                case 10: {
                    // Makes the bar determinate so its animation to 100 is visible while the
                    // install runs.
                    apkInstallActivity.mProgressBar.setIndeterminate(false);
                    apkInstallActivity.setProgressSmooth(apkInstallActivity.mProgressBar);
                    break;
                }
                case 8: {
                    // The text was already formatted on the worker in updateProgress and is only
                    // set here.
                    String installProgress = (String) msg.obj;
                    apkInstallActivity.mInstallTextView.setText(installProgress);
                    break;
                }
            }
        }
    }

    private enum ButtonType {
        INSTALL, CANCEL, REBOOT, DISABLED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apkinstall);

        mChildThread = new HandlerThread("ApkInstallHandlerThread");
        mChildThread.start();
        mChildThreadHandler = new ChildThreadHandler(this, mChildThread.getLooper());
        mUIHandler = new UIHandler(this, getMainLooper());

        mButtonType = ButtonType.INSTALL;

        mButton = findViewById(R.id.install_button);

        // INSTALL starts the chain at step 2, CANCEL stops polling, and REBOOT hands the reboot to
        // the worker as step 7.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mButtonType) {
                    case CANCEL: {
                        cancelDownload();
                        break;
                    }
                    case INSTALL: {
                        initUI();
                        Message msg = Message.obtain();
                        msg.what = 2;
                        mChildThreadHandler.sendMessage(msg);
                        break;
                    }
                    case REBOOT: {
                        mStatusTextView.setText(R.string.reboot_message);
                        mButton.setBackgroundColor(Color.parseColor("#B9B9B9"));
                        Message msg = Message.obtain();
                        msg.what = 7;
                        mChildThreadHandler.sendMessage(msg);
                        break;
                    }
                }
            }
        });

        mProgressBar = findViewById(R.id.progress);
        mStatusTextView = findViewById(R.id.status_information);
        mInstallTextView = findViewById(R.id.install_information);

        // If an earlier run recorded a finished download, the screen opens straight in the reboot
        // state.
        if (CommandUtil.ifDownloadFinish()) {
            downloadSuccess();
        }
    }

    private void initUI() {

        mStatusTextView.setVisibility(View.GONE);

        mButton.setText(R.string.cancel_button);
        // DISABLED blocks clicks until startQuery sets CANCEL, even though the label already reads
        // cancel.
        mButtonType = ButtonType.DISABLED;

        mProgressBar.setVisibility(View.VISIBLE);
        mInstallTextView.setVisibility(View.VISIBLE);
        String progressStr = String.format(getResources().getString(R.string.install_information), 0);

        mInstallTextView.setText(progressStr);

    }

    private void downloadApk() {

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        if (mInnerDownloadUrl == null || mInnerDownloadUrl.equals("")) {
            connectTimeout();
            return;
        }

        // A malformed link can throw here; the button goes back to INSTALL so the user can try
        // again.
        try {
            mRequest = new DownloadManager.Request(Uri.parse(mInnerDownloadUrl));
        } catch (Exception e) {
            e.printStackTrace();
            mButton.setText(R.string.install_button);
            mButtonType = ButtonType.INSTALL;
            return;
        }

        if (mRequest == null) {
            Log.d("ApkInstallActivity", "mRequest is null, Uri.parse is " + Uri.parse(mInnerDownloadUrl).toSafeString());
            return;
        }
        mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // The file is saved as "googleapp" in the named subfolder of the app's external files
        // directory.
        File saveFile = new File(getExternalFilesDir("$MuMu共享文件夹"), "googleapp");

        mRequest.setDestinationUri(Uri.fromFile(saveFile));
        mRequest.allowScanningByMediaScanner();

        Message msg = Message.obtain();
        msg.what = 1;
        mChildThreadHandler.sendMessage(msg);
    }

    private void startQuery() {
        // A zero id means the enqueue gave no id, so polling never starts and the button stays
        // DISABLED.
        if (mDownloadId != 0) {
            mProgress = 0;
            mDuration = 0;
            mButtonType = ButtonType.CANCEL;
            Message msg = Message.obtain();
            msg.what = 3;
            mChildThreadHandler.sendMessage(msg);
        } else {
            Log.d("ApkInstallActivity", "mDownloadId == 0");
        }
    }

    private void updateProgress() {
        if (mDownloadManager == null) {
            Log.d("ApkInstallActivity", "mDownloadManager == null");
            return;
        }
        // Runs on the worker about once a second and reads the single row for mDownloadId; a
        // missing cursor or row, for example after removal, is reported as step 9.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(mDownloadId);
        Cursor cursor = mDownloadManager.query(query);
        if (cursor == null) {
            Log.d("ApkInstallActivity", "cursor == null");
            Message msg = Message.obtain();
            msg.what = 9;
            mUIHandler.sendMessage(msg);
        } else if (!cursor.moveToFirst()) {
            Log.d("ApkInstallActivity", "!cursor.moveToFirst()");
            Message msg = Message.obtain();
            msg.what = 9;
            mUIHandler.sendMessage(msg);
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else {
            int download_so_far = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int download_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            Log.d("ApkInstallActivity", "download_so_far: " + download_so_far + ", download_total: " + download_total);

            if (!isFailed(download_so_far)) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int progress = 0;
                // Example: 5,000,000 of 10,000,000 bytes gives 10,000,000 / 100 = 100,000, then
                // 5,000,000 / 100,000 = 50 percent; a non-positive total keeps the text at 0.
                if (download_total > 0) {
                    progress = download_so_far / (download_total / 100);
                }
                String installProgress = String.format(getResources().getString(R.string.install_information), progress);
                Message msg = Message.obtain();
                msg.what = 8;
                msg.obj = installProgress;
                mUIHandler.sendMessage(msg);
                // checkStatus closes the cursor on every path and decides whether to poll again.
                checkStatus(cursor, status);
            } else {
                Log.d("ApkInstallActivity", "download timeout");
                cursor.close();
                Message msg = Message.obtain();
                msg.what = 9;
                mUIHandler.sendMessage(msg);
            }
        }
    }

    // Treats the download as failed once the byte count has not changed for 30 polls
    private boolean isFailed(int download_so_far) {
        // Polls are a second apart, so 30 unchanged polls is about 30 seconds without progress;
        // the counters then reset so a later run counts afresh.
        if (download_so_far == mProgress) {
            mDuration++;
        } else {
            mDuration = 0;
            mProgress = download_so_far;
        }
        if (mDuration >= 30) {
            mDuration = 0;
            mProgress = 0;
            return true;
        }
        return false;
    }

    private void downloadFailed() {
        // Acts only while a download is tracked (CANCEL); after a cancel or an earlier failure the
        // type is INSTALL, and late step-9 messages are ignored.
        if (mButtonType == ButtonType.CANCEL) {
            mProgressBar.setVisibility(View.GONE);
            mInstallTextView.setVisibility(View.GONE);
            mStatusTextView.setVisibility(View.VISIBLE);
            mStatusTextView.setText(R.string.download_failed);
            mButton.setText(R.string.retry_button);
            mButtonType = ButtonType.INSTALL;
            mDownloadManager.remove(mDownloadId);
        }
    }

    private void cancelDownload() {

        // Drops the queued poll so no more progress or failure messages are posted for this id.
        mChildThreadHandler.removeMessages(3);

        mProgressBar.setVisibility(View.GONE);
        mInstallTextView.setVisibility(View.GONE);

        mButton.setText(R.string.install_button);
        mButtonType = ButtonType.INSTALL;

        if (mDownloadId != 0) {
            mDownloadManager.remove(mDownloadId);
        }
    }

    /**
     * Reached from readJson's exception path (step 11) and from downloadApk on an empty link, so
     * it can run twice for one failed fetch.
     */
    private void connectTimeout() {
        mButton.setText(R.string.install_button);
        mButtonType = ButtonType.INSTALL;

        mProgressBar.setVisibility(View.GONE);
        mInstallTextView.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.VISIBLE);
        mStatusTextView.setText(R.string.connect_timeout);
    }

    /**
     * Also called from onCreate before any download exists, so it only touches views and
     * mButtonType.
     */
    private void downloadSuccess() {
        mProgressBar.setVisibility(View.GONE);
        mInstallTextView.setVisibility(View.GONE);
        mStatusTextView.setText(R.string.installation_success_reboot_message);
        mStatusTextView.setVisibility(View.VISIBLE);
        mButton.setText(R.string.reboot_button);
        mButtonType = ButtonType.REBOOT;
    }

    private void setProgressSmooth(final ProgressBar progressBar){
        // Animates from the current value to 100 over 1000 ms; DISABLED then blocks clicks until
        // step 6 switches to REBOOT.
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 100);
        animator.setDuration(1000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        mButtonType = ButtonType.DISABLED;
        mInstallTextView.setText(R.string.unzip_information);
    }

    private void checkStatus(Cursor cursor, int status) {
        switch (status) {

            case DownloadManager.STATUS_SUCCESSFUL: {

                // Order: start the animation, run the install on the worker, post 6 for the reboot
                // state, then record completion so a restart opens in that state.
                Message msg1 = Message.obtain();
                msg1.what = 10;
                mUIHandler.sendMessage(msg1);

                // The download's title column is used as the name passed to installApk.
                String apkName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));

                CommandUtil.installApk(apkName);
                cursor.close();

                Message msg = Message.obtain();
                msg.what = 6;
                mUIHandler.sendMessage(msg);

                CommandUtil.touchDownloadFinish();
                break;
            }
            case DownloadManager.STATUS_FAILED: {
                Log.d("ApkInstallActivity", "status failed");
                Message msg = Message.obtain();
                msg.what = 9;
                mUIHandler.sendMessage(msg);
                cursor.close();

                break;
            }
            default: {
                // Still running: poll again in a second
                cursor.close();
                Message msg = Message.obtain();
                msg.what = 3;
                mChildThreadHandler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * Blocking GET, run only on the worker, with 5-second connect and read timeouts. It returns
     * the "link" string from the JSON body, or an empty string on a non-200 status. Any exception,
     * such as a timeout, bad JSON or a missing key, posts step 11 and also returns empty.
     */
    private String readJson(String url) {

        String link = "";
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        try {
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
            HttpResponse response = client.execute(get);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    builder.append(inputLine);
                }
                reader.close();
                JSONObject jsonObject = new JSONObject(builder.toString());
                link = jsonObject.getString("link");
            } else {
                Log.e("ApkInstallActivity", "Failed to download file, status == " + statusCode);
            }

        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.what = 11;
            mUIHandler.sendMessage(msg);
            e.printStackTrace();
        } finally {
            // Releases the client's connections on success and failure alike.
            client.getConnectionManager().shutdown();
        }

        return link;
    }

    @Override
    protected void onDestroy() {
        // Removes the tracked download if a manager was obtained; quitSafely lets the worker
        // finish messages already due, while delayed polls are dropped.
        super.onDestroy();
        if (mDownloadManager != null) {
            mDownloadManager.remove(mDownloadId);
        }
        mChildThread.quitSafely();
    }

}
