/*
 * Shows one online font (its preview image, uploader and size) with buttons that start, pause,
 * resume, remove or open its download, share the app or open the store page. The font arrives as
 * parcel bytes in the launching intent, is read into an OnlineFontInfo and turned into a
 * DownloadEntry, and that entry's status decides which buttons show. Downloads run in a bound
 * IDownloadService whose callbacks replace downloadEntry on binder threads and post to the UI
 * handler, which redraws the buttons. Before a download starts, a rewarded video may be required,
 * and a count of APK files modified today may bring up a limit dialog. The callback is
 * unregistered and the service unbound in onDestroy.
 */
package com.meldatra.manager.font.ui.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.bdtracker.ActivityTracker;
import com.bytedance.bdtracker.AdManagerHolder;
import com.bytedance.bdtracker.ConfigString;
import com.bytedance.bdtracker.ImageLoader;
import com.bytedance.bdtracker.LoadingDialog;
import com.bytedance.bdtracker.MessageDialog;
import com.bytedance.bdtracker.OnlineFontInfo;
import com.bytedance.bdtracker.te;
import com.bytedance.bdtracker.ti;
import com.bytedance.bdtracker.ub;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.meldatra.manager.font.R;
import com.meldatra.manager.font.service.DownloadCallback;
import com.meldatra.manager.font.service.DownloadEntry;
import com.meldatra.manager.font.service.DownloadService;
import com.meldatra.manager.font.service.IDownloadService;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.meldatra.manager.font.util.PageTracker;
import com.meldatra.manager.font.util.UiUtils;

import java.io.File;
import java.util.Calendar;

/**
 * Buttons carry their current resource id as a tag, set by updateButtons, and onClick dispatches
 * on that tag. One button can therefore mean pause, play or rate depending on the entry's status.
 */
public class OnlineFontPreviewActivity extends FragmentActivity implements
        View.OnClickListener {
    private static final String LOG_TAG = "OnlineFontPreviewActivity";
    /**
     * Threshold for adDownloadCount. The scan stops counting at this value, the download button
     * compares against it, and the limit dialog displays the same number.
     */
    private static int maxFreeDownloads = 3;

    private Context context;
    private ImageLoader imageLoader = null;
    /**
     * loadExitAd is called on it in onCreate, showExitAd on Back key-up and release in onDestroy.
     */
    private te adManager = te.getInstance();
    /**
     * Written by the scan thread and read in onClick. It stays 0 when the scan is not started, so
     * the limit branch is then never entered.
     */
    private int adDownloadCount = 0;

    private OnlineFontInfo fontInfo;
    /**
     * The entry the buttons reflect. Every service callback replaces it, and it is rebuilt from
     * fontInfo whenever a download or resume is started.
     */
    private DownloadEntry downloadEntry;

    /**
     * Null until the service connects and again after a disconnect. Each click path that talks to
     * the service checks for null and does nothing without it.
     */
    private IDownloadService downloadService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            downloadService = IDownloadService.Stub.asInterface(binder);
            try {
                // If the service returns an entry, it replaces the one built from fontInfo in
                // onCreate and the buttons are redrawn. A null result keeps the local entry.
                DownloadEntry entry = downloadService.registerCallback(
                        downloadEntry, downloadCallback);
                if (entry != null) {
                    downloadEntry = entry;
                    handler.sendEmptyMessage(UIHandler.INVALIDATE_BUTTONS);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; the click handlers then skip their service calls
            // until a new connection arrives.
            downloadService = null;
        }
    };

    private ImageView previewImage;
    private Button middleButton;
    private ImageButton leftButton, rightButton;
    private ProgressBar progressBar;
    private TextView percentText;

    private LoadingDialog loadingDialog;

    private TTAdNative adNative;
    private TTRewardVideoAd rewardVideoAd;
    /**
     * Set once onRewardVerify fires and never reset. After one verified video, checkRewardRequired
     * lets every later download through for this activity instance.
     */
    private boolean rewardVerified = false;

    private boolean downloading = false;
    /**
     * These methods run on a binder thread, so they only store the entry and post
     * INVALIDATE_BUTTONS rather than touching views directly.
     */
    private DownloadCallback downloadCallback = new DownloadCallback.Stub() {

        @Override
        public void onEntryUpdated(DownloadEntry entry) throws RemoteException {
            downloadEntry = entry;
            handler.sendEmptyMessage(UIHandler.INVALIDATE_BUTTONS);
        }

        @Override
        public void onProgressUpdated(DownloadEntry entry, int progress)
                throws RemoteException {
            downloadEntry = entry;
            handler.sendEmptyMessage(UIHandler.INVALIDATE_BUTTONS);
        }

        @Override
        public void onEntryFinished(DownloadEntry entry)
                throws RemoteException {
            downloadEntry = entry;
            handler.sendEmptyMessage(UIHandler.INVALIDATE_BUTTONS);
        }
    };

    /**
     * Created during field initialisation on the main thread, so its messages run on the UI
     * thread, where updateButtons and loadPreviewImage may touch views.
     */
    final UIHandler handler = new UIHandler();

    /**
     * Handles two messages: LOAD_IMAGE, the code the image loader is registered with in onCreate,
     * and INVALIDATE_BUTTONS, sent by the service connection and the download callbacks.
     */
    class UIHandler extends Handler {

        private static final int LOAD_IMAGE = 1;
        private static final int INVALIDATE_BUTTONS = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_IMAGE:
                    loadPreviewImage();
                    break;

                case INVALIDATE_BUTTONS:
                    updateButtons();
                    break;
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // Paired with onPageEnd in onDestroy under the same LOG_TAG.
        PageTracker.getInstance(context).onPageStart(LOG_TAG);

        setContentView(R.layout.activity_online_font_preview);

        Intent intent = getIntent();
        // Without an intent there is no font to show, so the screen closes before any view, loader
        // or service setup.
        if (intent == null) {
            finish();
            return;
        }

        imageLoader = new ImageLoader(context);
        // The loader gets this handler together with LOAD_IMAGE; removeHandler in onDestroy undoes
        // the registration.
        imageLoader.addHandler(handler, UIHandler.LOAD_IMAGE);

        byte[] data = intent
                .getByteArrayExtra("extra_font_data");

        Parcel pl = Parcel.obtain();
        // The bytes must be in the format written by fontInfo.writeToParcel, as the notification intent in
        // onClick does under the same "extra_font_data" key.
        pl.unmarshall(data, 0, data.length);
        // Reading starts at the current data position, so the parcel is rewound to 0 after
        // unmarshall and before readFromParcel.
        pl.setDataPosition(0);

        fontInfo = new OnlineFontInfo();
        fontInfo.readFromParcel(pl);
        pl.recycle();

        // Built before initViews because updateButtons reads downloadEntry.status straight away.
        downloadEntry = fontInfo.createDownloadEntry(context);

        initViews();

        adManager.loadExitAd(this);
        // Binding happens after initViews because the connection may post INVALIDATE_BUTTONS, and
        // updateButtons needs the views that initViews looks up.
        DownloadService.bindService(context, serviceConnection);
        // The APK scan runs only when te.h(this) holds; the same check guards the limit dialog in
        // onClick.
        if (te.h(this)) {
            scanApkFiles();
        }

        adNative = AdManagerHolder.get().createAdNative(getApplicationContext());
        // The ad is loaded only here. showRewardVideo clears it after showing and nothing reloads
        // it, so a second request in the same activity finds no ad.
        loadRewardVideo();
    }

    // Counts the APK files in the download directory modified since midnight today
    private void scanApkFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listing runs at background priority so it does not compete with the UI
                // thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                File rootFile = new File(ti.a(context));
                File[] apks = null;
                try {
                    apks = rootFile.listFiles();
                    if (apks != null) {
                        for (File file : apks) {
                            if (file.isFile()) {

                                if (file.getName().toLowerCase().endsWith(".apk")) {
                                    // The cutoff is midnight in the device's default time zone. At
                                    // 15:30 the calendar becomes 00:00:00.000 today, so an APK
                                    // modified at 09:00 today counts and one modified at 23:59
                                    // yesterday does not.
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    cal.set(Calendar.HOUR_OF_DAY, 0);
                                    cal.set(Calendar.MINUTE, 0);
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    if (cal.getTimeInMillis() < file.lastModified()) {
                                        adDownloadCount++;
                                    }
                                }

                                // Once the count reaches maxFreeDownloads (3), the loop stops,
                                // since more files would not change the limit decision.
                                if (adDownloadCount >= maxFreeDownloads) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Fills the title, uploader and size from fontInfo. All three buttons are wired to this
     * activity's onClick, and the action bar's back button finishes with a slide-out animation.
     */
    private void initViews() {
        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.titleView.setText(fontInfo.name);
        actionBar.backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
            }
        });

        ((TextView) findViewById(R.id.summary_uploader))
                .setText(UiUtils.getColorText(context,
                        R.string.extra_info_uploader,
                        R.color.green, new String[]{fontInfo.uploader}));
        ((TextView) findViewById(R.id.summary_size)).setText(UiUtils
                .getColorText(context,
                        R.string.extra_info_size,
                        R.color.green,
                        new String[]{UiUtils.formatSize(fontInfo.size)}));
        previewImage = findViewById(R.id.font_preview);

        middleButton = findViewById(R.id.btn_middle);
        leftButton = findViewById(R.id.btn_left);
        rightButton = findViewById(R.id.btn_right);
        middleButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        progressBar = findViewById(R.id.progressbar);
        percentText = findViewById(R.id.text_percent);

        // The dialog stays up until loadPreviewImage gets a drawable; nothing else here dismisses
        // it.
        loadingDialog = new LoadingDialog(this,
                R.string.font_online_preview_loading);
        loadingDialog.show();

        // Sets the first button tags. onClick casts the tag to Integer, so the buttons need a tag
        // before they are clicked.
        updateButtons();

        // Tries the image at once. If getDrawable gives nothing yet, a later LOAD_IMAGE message
        // calls this again.
        loadPreviewImage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with ActivityTracker.onPause below.
        ActivityTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ActivityTracker.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        adManager.release();

        // The callback is unregistered before unbinding, while the service reference is still set.
        // A remote failure here is ignored so the rest of the teardown still runs.
        try {
            if (downloadService != null && downloadEntry != null) {
                downloadService.unregisterCallback(
                        downloadEntry, downloadCallback);
            }
        } catch (Exception e) {
            // ignore this
        }

        // Stops the loader from posting LOAD_IMAGE to this handler once the views are going away.
        imageLoader.removeHandler(handler);

        DownloadService.unbindService(context, serviceConnection);

        PageTracker.getInstance(context).onPageEnd(LOG_TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Applied after super so the closing screen slides out to the right, matching the action
        // bar's back button.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Returns true when the download may proceed. When ub.a(context, "reward_enable") holds and no
     * reward has been verified, it shows a dialog whose positive button plays the rewarded video,
     * then returns false so the caller stops. The user must press download again after the reward.
     */
    private boolean checkRewardRequired() {
        if (ub.a(context, "reward_enable") && !rewardVerified) {
            // The dialog text and button labels are fixed Chinese strings, not resources.
            final MessageDialog dialog = new MessageDialog(this, "需要观看完一段广告视频，才可以使用此功能！");
            dialog.titleView.setText("提示");
            dialog.getPositiveButton().setText("观看视频");
            dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardVideo();
                    dialog.dismiss();
                }
            });
            dialog.getNegativeButton().setText("取消");
            dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The dialog is skipped while the activity is finishing, but false is still returned,
            // so the download does not start.
            if (!isFinishing()) {
                dialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the loaded ad once and then drops the reference, so a later call does nothing. When no
     * ad has loaded yet, the dialog's watch button only dismisses the dialog.
     */
    private void showRewardVideo() {
        if (rewardVideoAd != null) {
            rewardVideoAd.showRewardVideoAd(this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            rewardVideoAd = null;
        }
    }

    /**
     * Requests a vertical rewarded video whose code id comes from ub.a with key "reward_id". On
     * success the ad is stored in rewardVideoAd, and its reward callback sets rewardVerified.
     */
    private void loadRewardVideo() {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(ub.a(context, "reward_id", "YOUR_REWARD_CODE_ID"))
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setRewardName("金币") //奖励的名称
                .setRewardAmount(3)   //奖励的数量
                .setUserID("")//用户id
                .setMediaExtra("media_extra") //附加参数
                .setOrientation(TTAdConstant.VERTICAL)//期望视频的播放方向
                .build();

        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Load errors are only logged. rewardVideoAd stays null and rewardVerified stays
                // false, so checkRewardRequired keeps blocking when the reward check is on.
                Log.e(LOG_TAG, "onError" + code + message);
            }

            @Override
            public void onRewardVideoCached() {
                Log.e(LOG_TAG, "onRewardVideoCached");
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                Log.e(LOG_TAG, "onRewardVideoAdLoad");
                rewardVideoAd = ttRewardVideoAd;
                rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                    }

                    @Override
                    public void onAdClose() {
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.e(LOG_TAG, "onVideoComplete");
                    }

                    @Override
                    public void onVideoError() {
                        Log.e(LOG_TAG, "onVideoError");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        rewardVerified = true;
                        Log.e(LOG_TAG, "verify:" + rewardVerify + " amount:" + rewardAmount + " name:" + rewardName);
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });

                rewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        // downloading follows the ad's own app download as reported by the SDK
                        // listener: it is cleared on idle and set once a download becomes active.
                        downloading = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        if (!downloading) {
                            downloading = true;
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }

                });
            }

        });
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_middle:
                switch ((Integer) v.getTag()) {
                    case R.string.common_downlaod:
                        // The reward gate comes first, then the download limit; either one can end
                        // the click with a dialog.
                        if (!checkRewardRequired()) {
                            return;
                        }
                        if (adDownloadCount >= maxFreeDownloads) {
                            // The limit dialog appears only when te.h(this) holds and te.i(this)
                            // is zero or less. Otherwise the download goes ahead even past the
                            // count.
                            if (te.h(this) && te.i(this) <= 0) {
                                final MessageDialog dialog = new MessageDialog(
                                        this,
                                        UiUtils.getColorText(
                                                context,
                                                R.string.ads_donwload_limit_dialog_content,
                                                R.color.green,
                                                new String[]{String.valueOf(maxFreeDownloads)}));
                                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // Dismisses the dialog first, then calls te.j with this
                                        // activity.
                                        te.j(OnlineFontPreviewActivity.this);
                                    }
                                });
                                dialog.getPositiveButton().setText(
                                        R.string.ads_donwload_limit_remove_yes);
                                dialog.getNegativeButton().setText(
                                        R.string.ads_donwload_limit_remove_no);
                                dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                if (!isFinishing()) {
                                    dialog.show();
                                }
                                return;
                            }
                        }
                        if (downloadService != null) {
                            try {
                                // A fresh entry is built from fontInfo, so the start request is
                                // based on the font info rather than on the last entry a callback
                                // delivered.
                                downloadEntry = fontInfo
                                        .createDownloadEntry(context);
                                // Downloads need mounted external storage; without it a toast is
                                // shown and nothing starts.
                                if (!android.os.Environment.MEDIA_MOUNTED
                                        .equals(android.os.Environment
                                                .getExternalStorageState())) {
                                    UiUtils.showToast(context,
                                            R.string.common_no_sdcard);
                                    return;
                                } else {
                                    // The parent folder of destPath must exist. mkdirs creates any
                                    // missing levels, and a failure ends the click with a toast.
                                    File folder = new File(
                                            downloadEntry.destPath)
                                            .getParentFile();
                                    if (!folder.exists()) {
                                        if (!folder.mkdirs()) {
                                            UiUtils
                                                    .showToast(
                                                            context,
                                                            R.string.common_failed_create_dir);
                                            return;
                                        }
                                    }

                                    // Only the remaining bytes are checked. For a 5,000,000-byte
                                    // font with 2,000,000 already downloaded, 3,000,000 bytes must
                                    // be free in that folder.
                                    if (!UiUtils
                                            .hasEnoughSpace(downloadEntry.totalSize
                                                            - downloadEntry.downloadedSize,
                                                    folder.getAbsolutePath())) {
                                        UiUtils.showToast(context,
                                                R.string.common_no_enough_space);
                                        return;
                                    }
                                }
                                // The service returns the download id. It is stored on the entry
                                // and used below as the PendingIntent request code.
                                downloadEntry.id = downloadService
                                        .start(downloadEntry,
                                                downloadCallback);

                                // The font is written in the same parcel format that onCreate
                                // reads, so the notification's intent reopens this screen for the
                                // same font.
                                Parcel p = Parcel.obtain();
                                fontInfo.writeToParcel(p);
                                p.setDataPosition(0);

                                Intent intent = new Intent(context,
                                        OnlineFontPreviewActivity.class);
                                intent.putExtra(
                                        "extra_font_data",
                                        p.marshall());
                                p.recycle();

                                // Using downloadEntry.id as the request code gives each download
                                // its own PendingIntent; FLAG_UPDATE_CURRENT replaces the extras
                                // when the same id is used again.
                                downloadService
                                        .setNotification(
                                                downloadEntry,
                                                true,
                                                fontInfo.name,
                                                PendingIntent
                                                        .getActivity(
                                                                context,
                                                                downloadEntry.id,
                                                                intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT));

                                // Hands the service the action string to use for this entry's
                                // broadcasts.
                                downloadService
                                        .setBroadcastAction(
                                                downloadEntry,
                                                "com.meldatra.manager.font.collector.LocalFontCollector.ACTION_ENTRY_CHANGED");
                            } catch (RemoteException e) {
                            }
                        }
                        break;

                    // Offered only when status is 4, the case that sets this tag.
                    case R.string.common_open:
                        Intent intent = new Intent(this,
                                LocalFontPreviewActivity.class);
                        // Here the extra holds the downloaded file's path as a String, not the
                        // parcel bytes this activity reads under the same key.
                        intent.putExtra("extra_font_data",
                                downloadEntry.destPath);
                        startActivity(intent);

                        overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);

                        // This screen closes after starting the local preview, so Back from there
                        // does not return here.
                        finish();
                        break;

                    default:
                }
                break;

            case R.id.btn_right:
                switch ((Integer) v.getTag()) {
                    case R.drawable.ic_action_remove:
                        if (downloadService != null) {
                            try {
                                // A result of -1 resets the entry and redraws the buttons at once;
                                // any other result leaves the entry as it is here.
                                if (-1 == downloadService
                                        .remove(downloadEntry)) {
                                    downloadEntry.reset();
                                    updateButtons();
                                }
                            } catch (RemoteException e) {
                            }
                        }
                        break;

                    case R.drawable.ic_action_share:
                        // A configured "share_app_text" is used as is. When it is empty, the
                        // default share string is built from the app name and a URL.
                        String shareText = ConfigString.get(context, "share_app_text");
                        if (TextUtils.isEmpty(shareText)) {
                            String shareUrl = "http://www.font-share.example/";
                            if (TextUtils.isEmpty(shareUrl)) {
                                shareUrl = String
                                        .format("https://play.google.com/store/apps/details?id=%s",
                                                getPackageName());
                            }
                            shareText = getString(R.string.share_app_default_text, getString(R.string.app_name), shareUrl);
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app_default_title)));
                        break;

                    default:
                }
                break;

            case R.id.btn_left:
                switch ((Integer) v.getTag()) {
                    // The resume path repeats the storage, folder and space checks of the download
                    // path, but skips the reward gate, the limit check and the notification setup.
                    case R.drawable.ic_action_play:
                        if (downloadService != null) {
                            try {
                                downloadEntry = fontInfo
                                        .createDownloadEntry(context);
                                if (!android.os.Environment.MEDIA_MOUNTED
                                        .equals(android.os.Environment
                                                .getExternalStorageState())) {
                                    UiUtils.showToast(context,
                                            R.string.common_no_sdcard);
                                    return;
                                } else {
                                    File folder = new File(
                                            downloadEntry.destPath)
                                            .getParentFile();
                                    if (!folder.exists()) {
                                        if (!folder.mkdirs()) {
                                            UiUtils
                                                    .showToast(
                                                            context,
                                                            R.string.common_failed_create_dir);
                                            return;
                                        }
                                    }

                                    if (!UiUtils
                                            .hasEnoughSpace(downloadEntry.totalSize
                                                            - downloadEntry.downloadedSize,
                                                    folder.getAbsolutePath())) {
                                        UiUtils.showToast(context,
                                                R.string.common_no_enough_space);
                                        return;
                                    }
                                }
                                downloadEntry.id = downloadService
                                        .start(downloadEntry,
                                                downloadCallback);
                            } catch (RemoteException e) {
                            }
                        }
                        break;

                    case R.drawable.ic_action_pause:
                        if (downloadService != null) {
                            try {
                                // Nothing is redrawn here, so the buttons change only when an
                                // INVALIDATE_BUTTONS message arrives.
                                downloadService.pause(downloadEntry);
                            } catch (RemoteException e) {
                            }
                        }
                        break;

                    case R.drawable.ic_action_good:
                        // Opens the store page for this package. Any exception, such as having no
                        // app that handles market URIs, is ignored.
                        try {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="
                                            + getPackageName())));
                        } catch (Exception e) {
                        }
                        break;
                }
                break;
            default:
        }
    }

    /**
     * Maps downloadEntry.status onto the three buttons, the progress bar and the text. 0 offers
     * download with the good and share icons; 1 and 2 show pause and remove with status text; 3
     * shows pause and remove with a percentage; 4 offers open with good and share; 5 to 7 show
     * play and remove with status text. Any other value leaves the views as they were, except the
     * progress bar.
     */
    private void updateButtons() {

        switch (downloadEntry.status) {
            case 0:
                leftButton.setImageResource(R.drawable.ic_action_good);
                leftButton.setTag(R.drawable.ic_action_good);
                rightButton.setImageResource(R.drawable.ic_action_share);
                rightButton.setTag(R.drawable.ic_action_share);
                middleButton.setVisibility(View.VISIBLE);
                middleButton.setText(R.string.common_downlaod);
                middleButton.setTag(R.string.common_downlaod);
                progressBar.setVisibility(View.INVISIBLE);
                percentText.setVisibility(View.INVISIBLE);
                break;

            case 1:
            case 2:
                leftButton.setImageResource(R.drawable.ic_action_pause);
                rightButton.setImageResource(R.drawable.ic_action_remove);
                leftButton.setTag(R.drawable.ic_action_pause);
                rightButton.setTag(R.drawable.ic_action_remove);
                middleButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                percentText.setVisibility(View.VISIBLE);
                percentText.setText(downloadEntry
                        .getStatusText(context));
                break;
            case 3:
                leftButton.setImageResource(R.drawable.ic_action_pause);
                rightButton.setImageResource(R.drawable.ic_action_remove);
                leftButton.setTag(R.drawable.ic_action_pause);
                rightButton.setTag(R.drawable.ic_action_remove);
                middleButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                percentText.setVisibility(View.VISIBLE);
                // %d%% prints a literal percent sign, so a progress of 42 shows as "42%".
                percentText.setText(String.format("%d%%",
                        downloadEntry.getProgress()));
                break;

            case 4:
                leftButton.setImageResource(R.drawable.ic_action_good);
                rightButton.setImageResource(R.drawable.ic_action_share);
                leftButton.setTag(R.drawable.ic_action_good);
                rightButton.setTag(R.drawable.ic_action_share);
                middleButton.setText(R.string.common_open);
                middleButton.setTag(R.string.common_open);
                middleButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                percentText.setVisibility(View.INVISIBLE);
                break;

            case 5:
                leftButton.setImageResource(R.drawable.ic_action_play);
                rightButton.setImageResource(R.drawable.ic_action_remove);
                leftButton.setTag(R.drawable.ic_action_play);
                rightButton.setTag(R.drawable.ic_action_remove);
                middleButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                percentText.setVisibility(View.VISIBLE);
                percentText.setText(downloadEntry
                        .getStatusText(context));
                break;

            case 6:
                leftButton.setImageResource(R.drawable.ic_action_play);
                rightButton.setImageResource(R.drawable.ic_action_remove);
                leftButton.setTag(R.drawable.ic_action_play);
                rightButton.setTag(R.drawable.ic_action_remove);
                middleButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                percentText.setVisibility(View.VISIBLE);
                percentText.setText(downloadEntry
                        .getStatusText(context));
                break;

            case 7:
                leftButton.setImageResource(R.drawable.ic_action_play);
                rightButton.setImageResource(R.drawable.ic_action_remove);
                leftButton.setTag(R.drawable.ic_action_play);
                rightButton.setTag(R.drawable.ic_action_remove);
                middleButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                percentText.setVisibility(View.VISIBLE);
                percentText.setText(downloadEntry
                        .getStatusText(context));
                break;

        }

        // The bar is updated for every status, including those where it is hidden.
        progressBar.setProgress(downloadEntry.getProgress());
    }

    /**
     * When getDrawable returns null, the dialog stays and the view is unchanged; a later
     * LOAD_IMAGE message tries again.
     */
    private void loadPreviewImage() {

        Drawable d = imageLoader
                .getDrawable(fontInfo.previewUrl, 0);
        if (d != null) {
            loadingDialog.dismiss();

            previewImage.setImageDrawable(d);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only ACTION_UP is handled; other actions are reported as consumed.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When adManager.showExitAd() returns true, Back is consumed and the screen stays open.
            if (!adManager.showExitAd()) {
                // Calls the superclass onBackPressed directly rather than this class's override,
                // then applies the same slide-out transition.
                super.onBackPressed();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
            return true;
        } else {
            // Keys other than Back keep their default handling.
            return super.onKeyUp(keyCode, event);
        }
    }
}
