/*
 * Runs OnlineFontPreviewActivity under Robolectric the way the app starts it, with a real
 * DownloadService returned as the binder for its bind intent and a loopback HttpServer serving a
 * preview image and a 300,000-byte font. The gate latch holds the preview request, and the font
 * response after its first 100,000 bytes, until it counts down. It starts open, so tests that do
 * not replace it run straight through. Tests click the screen's buttons and then poll with
 * waitFor, which also runs work posted to the main thread.
 */
package com.meldatra.manager.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.bdtracker.MessageDialog;
import com.bytedance.bdtracker.OnlineFontInfo;
import com.bytedance.bdtracker.ti;
import com.meldatra.manager.font.service.DownloadService;
import com.meldatra.manager.font.ui.activity.LocalFontPreviewActivity;
import com.meldatra.manager.font.ui.activity.OnlineFontPreviewActivity;
import com.meldatra.manager.font.ui.widget.ActionBar;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStandIn;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The screen as the app starts it, bound to the real DownloadService, over a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineFontPreviewActivityTest {
    /**
     * Filled with seeded random bytes in setUp; its size makes the 100,000-byte stop point read as
     * 33%.
     */
    private static final byte[] FONT = new byte[300_000];
    /**
     * The broadcast action the download test expects to find among the broadcasts the app sent.
     */
    private static final String ACTION =
            "com.meldatra.manager.font.collector.LocalFontCollector.ACTION_ENTRY_CHANGED";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /** The preview waits here; the font handler sends 100,000 bytes, then waits for the rest. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * The Range header of the latest resumed request; it stays null until a request carries one.
     */
    private volatile String range;

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same content on every run, so the file comparisons can be repeated.
        new Random(1).nextBytes(FONT);
        // A real PNG read relative to the working directory, so the preview decodes to a bitmap.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_action_good.png").toPath());
        // Port 0 picks any free port; base is read from the server's address after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers block on the gate, and without an executor the server handles exchanges on one
        // thread, so one held request would stall all the others; a cached pool gives each request
        // its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/preview.png", exchange -> {
            try {
                // Waits at most 10 seconds, so the image still arrives when a test never counts
                // down.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // send it now
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.createContext("/font.ttf", exchange -> {
            String header = exchange.getRequestHeaders().getFirst("Range");
            // The header's digits give the start offset: "bytes=120000-" gives 120000, and no
            // header gives 0.
            int from = header == null ? 0 : Integer.parseInt(header.replaceAll("\\D", ""));
            if (header != null) {
                range = header;
            }
            // 200 for a whole-file request and 206 for a range; the length is what remains, for
            // example 300,000 - 120,000 = 180,000.
            exchange.sendResponseHeaders(header == null ? 200 : 206, FONT.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // A fresh request gets bytes 0 to 100,000 before the wait. A resume that starts
                // past that point, for example at 120,000, gets nothing before the gate and then
                // the rest.
                int first = Math.max(from, 100_000);
                out.write(FONT, from, first - from);
                // Flushed so the client already holds the first part while the handler waits.
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(FONT, first, FONT.length - first);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Mounted storage lets the screen download and gives ti.a a real folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service is created once here; bind intents for DownloadService then return its
        // binder, so every screen in a test shares the same tasks.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting, so its thread ends.
        gate.countDown();
        server.stop(0);
    }

    private Intent intent(String fontPath) {
        return intent(fontPath, "Kaiti Demo");
    }

    /**
     * Packs the font for the screen: OnlineFontInfo is written into a Parcel and marshalled to
     * bytes under "extra_font_data". The size 2,621,440 is what the screen shows as "2.50 MB".
     */
    private Intent intent(String fontPath, String name) {
        OnlineFontInfo font = new OnlineFontInfo();
        font.name = name;
        font.uploader = "lin";
        font.size = 2_621_440;
        font.previewUrl = base + "/preview.png";
        font.downloadUrl = base + fontPath;
        Parcel parcel = Parcel.obtain();
        font.writeToParcel(parcel);
        return new Intent(app, OnlineFontPreviewActivity.class)
                .putExtra("extra_font_data", parcel.marshall());
    }

    private OnlineFontPreviewActivity open(String fontPath) {
        return Robolectric.buildActivity(OnlineFontPreviewActivity.class, intent(fontPath))
                .setup().get();
    }

    /**
     * Polls up to 1,000 times at 10 ms each, about 10 seconds, idling the main looper every round;
     * the closing assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View view(OnlineFontPreviewActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static String middleText(OnlineFontPreviewActivity activity) {
        Button middle = (Button) view(activity, R.id.btn_middle);
        // A hidden middle button reads as empty text.
        return middle.getVisibility() == View.VISIBLE ? middle.getText().toString() : "";
    }

    private static String percent(OnlineFontPreviewActivity activity) {
        return ((TextView) view(activity, R.id.text_percent)).getText().toString();
    }

    /** Taps Download and waits until the first 100,000 bytes are in. */
    private OnlineFontPreviewActivity downloadToTheGate() throws InterruptedException {
        // Closes the gate so the server stops after 100,000 of 300,000 bytes. totalSize comes from
        // the response, and 100,000 × 100 / 300,000 = 33 gives "33%".
        gate = new CountDownLatch(1);
        OnlineFontPreviewActivity activity = open("/font.ttf");
        view(activity, R.id.btn_middle).performClick();
        waitFor(() -> percent(activity).equals("33%"));
        return activity;
    }

    private static File fontFile() {
        // The same path createDownloadEntry builds: the download folder plus the font name and
        // ".ttf".
        return new File(ti.a(RuntimeEnvironment.getApplication()), "Kaiti Demo.ttf");
    }

    private static int greenAt(CharSequence text, String part) {
        int start = text.toString().indexOf(part);
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(start, start + part.length(),
                ForegroundColorSpan.class);
        // Gives 0 when the part has no colour span or has several.
        return spans.length == 1 ? spans[0].getForegroundColor() : 0;
    }

    private int green() {
        return app.getResources().getColor(R.color.green);
    }

    @Test
    public void showsTheFontItsDetailsAndThePreviewImage() throws Exception {
        // The closed gate keeps the preview request waiting, so the loading dialog is still up
        // when it is checked.
        gate = new CountDownLatch(1);
        OnlineFontPreviewActivity activity = open("/font.ttf");

        ActionBar actionBar = (ActionBar) view(activity, R.id.action_bar);
        assertEquals("Kaiti Demo", actionBar.titleView.getText().toString());
        CharSequence uploader = ((TextView) view(activity, R.id.summary_uploader)).getText();
        CharSequence size = ((TextView) view(activity, R.id.summary_size)).getText();
        assertEquals(green(), greenAt(uploader, "lin"));
        assertEquals(green(), greenAt(size, "2.50 MB"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        gate.countDown();
        waitFor(() -> !loading.isShowing());
        assertNotNull(((ImageView) view(activity, R.id.font_preview)).getDrawable());
        // These checks read the icon resource each button keeps in its tag.
        assertEquals(R.drawable.ic_action_good, view(activity, R.id.btn_left).getTag());
        assertEquals(R.drawable.ic_action_share, view(activity, R.id.btn_right).getTag());
        assertEquals("下载", middleText(activity));
    }

    @Test
    public void sharesTheConfiguredTextOrTheDefaultOne() {
        OnlineFontPreviewActivity activity = open("/font.ttf");
        view(activity, R.id.btn_right).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        // With no config the default share text is sent; after share_app_text is committed, that
        // value is sent as it is.
        assertTrue(text.contains("字体管家") && text.contains("http://www.font-share.example/"));

        // commit writes at once, so the next click reads the new value.
        app.getSharedPreferences("config", 0).edit().putString("share_app_text", "Try it").commit();
        view(activity, R.id.btn_right).performClick();
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Try it", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheMarketPage() {
        OnlineFontPreviewActivity activity = open("/font.ttf");
        view(activity, R.id.btn_left).performClick();
        assertEquals("market://details?id=com.meldatra.manager.font",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void recordsHowLongTheScreenWasShown() {
        ActivityController<OnlineFontPreviewActivity> controller =
                Robolectric.buildActivity(OnlineFontPreviewActivity.class, intent("/font.ttf")).setup();
        // idleFor moves Robolectric's clock 5 seconds and SystemClock.elapsedRealtime follows it,
        // so at least 5,000 ms lie between the start and the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause().stop().destroy();
        SharedPreferences times = app.getSharedPreferences("page_tracker", 0);
        // Totals are expected under both the full class name and the short name.
        assertTrue(times.getLong(OnlineFontPreviewActivity.class.getName(), 0) >= 5000);
        assertTrue(times.getLong("OnlineFontPreviewActivity", 0) >= 5000);
    }

    @Test
    public void downloadsTheFontWithProgressNotificationAndBroadcast() throws Exception {
        OnlineFontPreviewActivity activity = downloadToTheGate();
        assertEquals(R.drawable.ic_action_pause, view(activity, R.id.btn_left).getTag());
        assertEquals(R.drawable.ic_action_remove, view(activity, R.id.btn_right).getTag());
        // A second font's notification reopens that font, and the first one still its own.
        Intent song = intent("/font.ttf/song", "Song Demo");
        // The "/font.ttf/song" URL reaches the same handler, because server contexts match by path
        // prefix, but it is a different url to the service, so it gets its own task, id and
        // notification.
        Robolectric.buildActivity(OnlineFontPreviewActivity.class, song).setup().get()
                .findViewById(R.id.btn_middle).performClick();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // Each notification's content intent must carry the bytes of the font it belongs to.
        waitFor(() -> notifications.getAllNotifications().size() == 2);
        for (Notification notification : notifications.getAllNotifications()) {
            String title = notification.extras.getString(Notification.EXTRA_TITLE);
            Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
            Intent font = title.equals("Kaiti Demo") ? intent("/font.ttf") : song;
            assertArrayEquals(font.getByteArrayExtra("extra_font_data"),
                    reopen.getByteArrayExtra("extra_font_data"));
        }

        // Opening the gate lets the first download finish; the file must then match FONT byte for
        // byte.
        gate.countDown();
        waitFor(() -> middleText(activity).equals("打开"));
        assertArrayEquals(FONT, Files.readAllBytes(fontFile().toPath()));
        // At least one broadcast with ACTION is expected.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> ACTION.equals(intent.getAction())));
    }

    @Test
    public void pausesAndResumesFromTheBytesItHas() throws Exception {
        OnlineFontPreviewActivity activity = downloadToTheGate();
        // The left button pauses; idling the main looper lets the screen update before its icons
        // and status text are checked.
        view(activity, R.id.btn_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_action_play, view(activity, R.id.btn_left).getTag());
        assertEquals(R.drawable.ic_action_remove, view(activity, R.id.btn_right).getTag());
        assertEquals("已暂停", percent(activity));
        // A screen opened now shows the service's entry, not a fresh one.
        OnlineFontPreviewActivity reopened = open("/font.ttf");
        assertEquals(R.drawable.ic_action_play, view(reopened, R.id.btn_left).getTag());

        // The gate opens before the resume, so the paused worker, blocked in a read, gets its
        // data, writes it and ends. The new worker joins it and then asks for the rest with Range.
        gate.countDown();
        view(activity, R.id.btn_left).performClick();
        waitFor(() -> middleText(activity).equals("打开"));
        assertArrayEquals(FONT, Files.readAllBytes(fontFile().toPath()));
        // Shows that the resume went out as a range request.
        assertNotNull(range);
    }

    @Test
    public void removesTheDownloadAndItsFile() throws Exception {
        OnlineFontPreviewActivity activity = downloadToTheGate();
        view(activity, R.id.btn_right).performClick();
        // Checked right after the click, without waiting.
        assertFalse(fontFile().exists());
        assertEquals("下载", middleText(activity));
    }

    @Test
    public void opensTheDownloadedFontInTheLocalPreview() throws Exception {
        // Copies a real TrueType file from the host machine so Typeface.createFromFile can read
        // it. Because the target file exists, the entry starts as done and the middle button opens
        // it.
        fontFile().getParentFile().mkdirs();
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(),
                fontFile().toPath());
        OnlineFontPreviewActivity activity = open("/font.ttf");
        view(activity, R.id.btn_middle).performClick();
        // The online screen finishes itself and starts the local preview with the file's path.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(fontFile().getAbsolutePath(), next.getStringExtra("extra_font_data"));

        LocalFontPreviewActivity local = Robolectric.buildActivity(LocalFontPreviewActivity.class,
                next).setup().get();
        TextView sample = local.findViewById(R.id.font_sample);
        assertEquals("字体预览 AaBbCc 0123", sample.getText().toString());
        // The sample must not use a default TextView's typeface.
        assertNotEquals(new TextView(local).getTypeface(), sample.getTypeface());
    }

    @Test
    public void refusesWithoutStorageAndFailsOnAMissingFile() throws Exception {
        // Without storage, the click only shows a toast and the button keeps its download text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        OnlineFontPreviewActivity activity = open("/font.ttf");
        view(activity, R.id.btn_middle).performClick();
        assertEquals("没有可用的存储卡", ShadowToast.getTextOfLatestToast());
        assertEquals("下载", middleText(activity));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No server context matches /missing.ttf, so the server answers 404, the worker throws and
        // the entry reports failed (6).
        OnlineFontPreviewActivity missing = open("/missing.ttf");
        view(missing, R.id.btn_middle).performClick();
        waitFor(() -> percent(missing).equals("下载失败"));
        // A failed download shows the play icon.
        assertEquals(R.drawable.ic_action_play, view(missing, R.id.btn_left).getTag());
    }

    @Test
    public void rewardGateAsksForTheVideoBeforeTheDownload() throws Exception {
        // Turns on the reward gate through config before the screen opens.
        app.getSharedPreferences("config", 0).edit().putBoolean("reward_enable", true).commit();
        OnlineFontPreviewActivity activity = open("/font.ttf");
        view(activity, R.id.btn_middle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Button) dialog.findViewById(R.id.dialog_negative)).performClick();
        // Declining closes the dialog and starts nothing.
        assertFalse(dialog.isShowing());
        assertEquals("下载", middleText(activity));

        view(activity, R.id.btn_middle).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("观看视频", ((Button) again.findViewById(R.id.dialog_positive)).getText());
        // After the positive button, a second click downloads; the gate is open, so the download
        // runs to the end.
        again.findViewById(R.id.dialog_positive).performClick();
        view(activity, R.id.btn_middle).performClick();
        waitFor(() -> middleText(activity).equals("打开"));
    }

    @Test
    public void backShowsTheExitAdFirstAndThenCloses() {
        OnlineFontPreviewActivity activity = open("/font.ttf");
        // Back key-ups are sent straight to onKeyUp.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // The first press leaves the screen open; the second finishes it with the slide-right exit
        // animation.
        assertFalse(activity.isFinishing());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.out_to_right,
                shadowOf(activity).getPendingTransitionExitAnimationResourceId());

        OnlineFontPreviewActivity other = open("/font.ttf");
        ((ActionBar) view(other, R.id.action_bar)).backButton.performClick();
        // The action bar's back button also finishes the screen.
        assertTrue(other.isFinishing());
    }

    /** Opens the screen with the limit on, over APKs changed today and two days ago. */
    private OnlineFontPreviewActivity openWithApks(int today, int older) throws Exception {
        // The limit is on and nothing is paid for, so the daily count applies.
        app.getSharedPreferences("config", 0).edit().putBoolean("download_limit_enable", true)
                .commit();
        BillingStandIn.setPaidForTest(false);
        File folder = new File(ti.a(app));
        folder.mkdirs();
        for (int i = 0; i < today + older; i++) {
            // Each APK is a one-byte file; only their number and modification day matter.
            File apk = new File(folder, "ad" + i + ".APK");
            Files.write(apk.toPath(), new byte[1]);
            if (i >= today) {
                // Two days back: 2 × 86,400,000 ms.
                apk.setLastModified(System.currentTimeMillis() - 86_400_000L * 2);
            }
        }
        OnlineFontPreviewActivity activity = open("/font.ttf");
        Thread.sleep(500); // the screen counts them on a thread of its own
        return activity;
    }

    @Test
    public void dailyLimitOffersThePurchaseThatRemovesIt() throws Exception {
        // With three APKs from today, the click brings up the limit dialog, showing the count 3 in
        // green.
        OnlineFontPreviewActivity activity = openWithApks(3, 0);
        view(activity, R.id.btn_middle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CharSequence message = ((TextView) dialog.findViewById(R.id.dialog_message)).getText();
        assertEquals(green(), greenAt(message, "3"));
        // Positive while unpaid: the dialog closes, the unpaid toast shows and nothing downloads.
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("未付款，下载限制仍然有效", ShadowToast.getTextOfLatestToast());
        assertEquals("下载", middleText(activity));

        view(activity, R.id.btn_middle).performClick();
        Dialog no = ShadowDialog.getLatestDialog();
        // Negative closes the dialog without downloading.
        no.findViewById(R.id.dialog_negative).performClick();
        assertFalse(no.isShowing());
        assertEquals("下载", middleText(activity));

        // Once paid, the positive button lifts the limit and the next click downloads.
        BillingStandIn.setPaidForTest(true);
        view(activity, R.id.btn_middle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        view(activity, R.id.btn_middle).performClick();
        waitFor(() -> middleText(activity).equals("打开"));
    }

    @Test
    public void dailyLimitCountsOnlyTodaysApks() throws Exception {
        OnlineFontPreviewActivity activity = openWithApks(2, 1);
        view(activity, R.id.btn_middle).performClick();
        // Two from today and one older bring no limit dialog, so the older file is not counted.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        waitFor(() -> middleText(activity).equals("打开"));
    }
}
