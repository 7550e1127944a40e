/*
 * Exercises the static Ads API under Robolectric the way a game calls it. Each test first calls
 * start, which resets Ads' static fields, writes an app-info JSON file named by a system property,
 * builds a fresh activity and calls Ads.onCreate. The test then drives the main looper with idle
 * and idleFor, so that queued load answers and timed reloads run on Robolectric's clock. Finally
 * it checks what the listener recorded in heard, the "Ads" debug log, and the banner container and
 * dialogs.
 */
package com.cylaza.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.myapp.sdkproxy.AdPosition;
import com.myapp.sdkproxy.OnAdListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs each job of Ads as a game calls it, with the vivo and SDK proxy stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, Ads reads Robolectric's clock through System.currentTimeMillis().
@Config(instrumentedPackages = "com.cylaza.sdk.Ads")
public class AdsTest {
    /**
     * start places the value of fee as config.ability.fee, so VIVO gives the file
     * {"config":{"ability":{"fee":{"vivo":{...the three pos ids...}}}}}.
     */
    private static final String IDS = "\"bannerad_posid\":\"b1\",\"interstitialad_posid\":\"i1\",\"rewardvideoad_posid\":\"r1\"";
    private static final String VIVO = "{\"vivo\":{" + IDS + "}}";
    /**
     * The extra video_interstitialad flag is what sends the interstitial through the video path
     * checked in videoInterstitialGoesThroughTheUnifiedAd.
     */
    private static final String VIVO_VIDEO_INTERSTITIAL = "{\"vivo\":{" + IDS + ",\"video_interstitialad\":\"true\"}}";

    /**
     * Gives each test a fresh directory for the app-info files, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    /** What the game's listener heard, in order. */
    private final List<String> heard = new ArrayList<>();
    /**
     * JUnit 4 makes a new instance for each test method, so heard and this listener always start
     * empty.
     */
    private final OnAdListener listener = listenerFor(heard);

    /** A game's listener that writes what it hears to heard. */
    private static OnAdListener listenerFor(List<String> heard) {
        return new OnAdListener() {
            public void onAdLoaded() { heard.add("loaded"); }
            public void onAdFailed(String error) { heard.add("failed: " + error); }
            public void onAdOpening() { heard.add("opening"); }
            public void onAdOpened() { heard.add("opened"); }
            public void onAdStarted() { heard.add("started"); }
            public void onAdClosed() { heard.add("closed"); }
            public void onAdRewarded(String name, float amount) { heard.add("rewarded '" + name + "' " + amount); }
        };
    }

    /**
     * Starts Ads afresh as a game does, with fee as the app info's config.ability.fee, or with no
     * app info file when fee is null. Ads keeps its state in static fields, which outlive a test.
     */
    private void start(String fee) throws Exception {
        // Resets each static, non-synthetic field that is not treated as a constant: booleans
        // become false, longs 0, Lists are cleared in place, and every other type becomes null. A
        // List field must therefore already hold a list, or the clear throws.
        for (Field field : Ads.class.getDeclaredFields()) {
            // Robolectric's instrumentation, which gives Ads its clock, drops final: constants are
            // told by their upper-case names.
            if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.getName().equals(field.getName().toUpperCase())) {
                continue;
            }
            field.setAccessible(true);
            if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else if (field.getType() == long.class) {
                field.setLong(null, 0L);
            } else if (field.getType() == List.class) {
                ((List<?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
        // Without this reset, logged would also count messages from an earlier start; in
        // withNoVivoConfigEveryLoadReturnsAtOnceAndSaysSo, start runs twice and each pass expects
        // a count of exactly 1.
        ShadowLog.reset();
        // Frames then take no time, so only the test moves the clock.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // The nanoTime suffix gives each start its own path. When fee is null the file is never
        // written, so SdkProxy.getAppInfo finds no file and returns "".
        File appInfo = new File(folder.getRoot(), "appinfo-" + System.nanoTime() + ".json");
        if (fee != null) {
            Files.writeString(appInfo.toPath(), "{\"config\":{\"ability\":{\"fee\":" + fee + "}}}");
        }
        // SdkProxy.getAppInfo reads the file through this property, so it must be set before
        // Ads.onCreate.
        System.setProperty("sdkproxy.appinfo", appInfo.getPath());
        // setup takes the activity through create, start and resume, so it has a content view for
        // the banner container.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Called last, so Ads starts from the reset fields and reads the new app info.
        Ads.onCreate(activity);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the clock forward by millis and runs each task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static long logged(String message) {
        // Counts only DEBUG entries under the "Ads" tag whose message matches exactly.
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.type == Log.DEBUG && log.msg.equals(message)).count();
    }

    private ViewGroup bannerContainer() {
        // Looks the id up by name in the app's resources, as the container's id is not a constant
        // the test can name.
        return activity.findViewById(activity.getResources().getIdentifier("banner_ad_container", "id", activity.getPackageName()));
    }

    private static void setPaying(boolean paying) throws Exception {
        // Pay offers no setter for isPaying, so the test writes the private field directly.
        Field field = Pay.class.getDeclaredField("isPaying");
        field.setAccessible(true);
        field.setBoolean(null, paying);
    }

    /** Checks that an ad that is not loaded now is loaded again millis from now, and not before. */
    private static void assertLoadedAgainAfter(long millis, BooleanSupplier loaded) {
        // For example, with millis 30000 this checks the ad is still not loaded at 29999 ms and is
        // loaded at exactly 30000 ms.
        assertFalse(loaded.getAsBoolean());
        idleFor(millis - 1);
        assertFalse(loaded.getAsBoolean());
        idleFor(1);
        assertTrue(loaded.getAsBoolean());
    }

    private static void closeLatestDialog() {
        // Dismissing runs the dialog's dismiss listener, which runs the ad's close callback; idle
        // then runs whatever that queued on the main looper.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    // start-up and shut-down

    @Test
    public void startUpAsksForTheMissingPermissionsInOneRequestAndReadsTheIds() throws Exception {
        // With two of the four permissions already granted, the single request must name only the
        // other two, under request code 100.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        start(VIVO);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CALENDAR}, request.requestedPermissions);

        Ads.loadBannerAd(activity, AdPosition.BOTTOM, listener);
        Ads.loadInterstitialAd(activity, listener);
        Ads.loadRewardVideoAd(activity, listener);
        // The loads answer through posts to the main looper, so they report loaded only after this
        // idle.
        idle();
        assertTrue(Ads.isBannerAdLoaded(activity));
        assertTrue(Ads.isInterstitialAdLoaded(activity));
        assertTrue(Ads.isRewardVideoAdLoaded(activity));
    }

    @Test
    public void withNoVivoConfigEveryLoadReturnsAtOnceAndSaysSo() throws Exception {
        // "{}" gives app info whose fee object has no vivo key, and null gives no file at all.
        // Both must make each load log that its pos id is null and queue nothing, which isIdle
        // confirms.
        for (String fee : new String[] {"{}", null}) {
            start(fee);
            Ads.loadBannerAd(activity, AdPosition.BOTTOM, listener);
            Ads.loadInterstitialAd(activity, listener);
            Ads.loadRewardVideoAd(activity, listener);

            assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
            assertEquals(1, logged("banner pos id is null"));
            assertEquals(1, logged("interstitial pos id is null"));
            assertEquals(1, logged("reward video pos id is null"));
        }
    }

    @Test
    public void shutDownDestroysTheBannerAndARecreatedActivityGetsItsOwnAds() throws Exception {
        start(VIVO);
        Ads.loadBannerAd(activity, AdPosition.BOTTOM, listener);
        Ads.loadRewardVideoAd(activity, listener);
        Ads.showBannerAd(activity);
        idle();
        View ad = bannerContainer().getChildAt(0);

        // After onDestroy the old banner view must be inert: the click adds nothing to heard, and
        // "opened" there comes from the banner shown before.
        Ads.onDestroy();
        ad.performClick();
        assertEquals(List.of("loaded", "loaded", "opened"), heard);
        assertFalse(Ads.isBannerAdLoaded(activity) || Ads.isRewardVideoAdLoaded(activity));

        // Recreated, as on a rotation, the activity starts Ads again with its own listener.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The recreated activity gets a separate record, so only what Ads reports after its
        // restart lands in heardAfter.
        List<String> heardAfter = new ArrayList<>();
        Ads.onCreate(activity);
        Ads.loadBannerAd(activity, AdPosition.BOTTOM, listenerFor(heardAfter));
        Ads.loadRewardVideoAd(activity, listenerFor(heardAfter));
        Ads.showBannerAd(activity);
        idle();
        assertEquals(View.VISIBLE, bannerContainer().getVisibility());
        assertEquals(1, bannerContainer().getChildCount());
        Ads.showRewardVideoAd(activity);
        closeLatestDialog();
        // The rewarded entry carries an empty name and amount 0, and the trailing "loaded" is the
        // reward video loading again after its close.
        assertEquals(List.of("loaded", "loaded", "opened", "started", "rewarded '' 0.0", "closed", "loaded"), heardAfter);
    }

    @Test
    public void failedLoadsAreHeardAndTriedAgainAfter30Seconds() throws Exception {
        start(VIVO);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, each load answers "no network connection"; the real network is
        // restored afterwards so the retries succeed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Ads.loadBannerAd(activity, AdPosition.BOTTOM, listener);
        Ads.loadInterstitialAd(activity, listener);
        Ads.loadRewardVideoAd(activity, listener);
        Ads.showBannerAd(activity);
        idle();
        assertEquals(List.of("failed: no network connection", "failed: no network connection", "failed: no network connection"), heard);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // At 29999 ms no retry has happened yet: the banner has logged loadBannerAd once, and
        // neither full-screen ad is loaded.
        idleFor(29999);
        assertFalse(Ads.isInterstitialAdLoaded(activity));
        assertFalse(Ads.isRewardVideoAdLoaded(activity));
        assertEquals(1, logged("loadBannerAd"));
        // The last millisecond brings all three retries: the banner logs its second load, and both
        // full-screen ads report loaded.
        idleFor(1);
        assertTrue(Ads.isInterstitialAdLoaded(activity));
        assertTrue(Ads.isRewardVideoAdLoaded(activity));
        assertEquals(2, logged("loadBannerAd"));
    }

    // banner

    @Test
    public void bannerIsLaidOverTheContentHiddenThenShownAndHidden() throws Exception {
        start(VIVO);
        Ads.loadBannerAd(activity, AdPosition.BOTTOM, listener);
        idle();
        ViewGroup container = bannerContainer();
        // The container is a direct child of the content frame, laid over the game's views.
        assertSame(activity.findViewById(android.R.id.content), container.getParent());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        // After loading, the banner stays invisible until showBannerAd.
        assertEquals(View.INVISIBLE, container.getVisibility());

        Ads.showBannerAd(activity);
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        container.getChildAt(0).performClick();
        // "opened" is heard when the shown banner loads, and "opening" when it is clicked.
        assertEquals(List.of("loaded", "opened", "opening"), heard);

        Ads.hideBannerAd(activity);
        idle();
        assertEquals(View.INVISIBLE, container.getVisibility());
    }

    @Test
    public void bannerAtTopIsLaidAtTopCentre() throws Exception {
        start(VIVO);
        Ads.loadBannerAd(activity, AdPosition.TOP, listener);
        idle();
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) bannerContainer().getLayoutParams()).gravity);
    }

    @Test
    public void closedBannerIsReleasedAndSetUpAgainAfter30Seconds() throws Exception {
        start(VIVO);
        Ads.loadBannerAd(activity, AdPosition.BOTTOM, listener);
        Ads.showBannerAd(activity);
        idle();
        ViewGroup container = bannerContainer();
        ViewGroup ad = (ViewGroup) container.getChildAt(0);

        // Child 1 of the banner's view is its Close button.
        ad.getChildAt(1).performClick();
        // Closing takes effect at once, with no idle: the container is gone and empty.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertEquals(List.of("loaded", "opened", "closed"), heard);
        idle();
        // The released ad no longer reports clicks, so heard keeps its three entries.
        ad.performClick();
        assertEquals(3, heard.size());

        assertLoadedAgainAfter(30000, () -> Ads.isBannerAdLoaded(activity));
        Ads.showBannerAd(activity);
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        // Loading again builds a new ad view rather than reusing the closed one.
        assertNotSame(ad, container.getChildAt(0));
        assertEquals(List.of("loaded", "opened", "closed", "loaded", "opened"), heard);
    }

    // interstitial

    @Test
    public void interstitialShowsInADialogAndLoadsAgain3SecondsAfterItsClose() throws Exception {
        start(VIVO);
        Ads.loadInterstitialAd(activity, listener);
        idle();
        assertTrue(Ads.isInterstitialAdLoaded(activity));

        Ads.showInterstitialAd(activity);
        // The dialog is up as soon as the show call returns, with no idle.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        closeLatestDialog();
        assertEquals(List.of("loaded", "opened", "closed"), heard);
        assertLoadedAgainAfter(3000, () -> Ads.isInterstitialAdLoaded(activity));
    }

    @Test
    public void interstitialIsShownOnlyWhenLoadedUnpaidAndNoOtherAdShows() throws Exception {
        start(VIVO);
        Ads.loadInterstitialAd(activity, listener);
        // Shown before idle, the load has not been answered yet, so no dialog appears.
        Ads.showInterstitialAd(activity);
        assertNull(ShadowDialog.getLatestDialog());

        idle();
        // isPaying is cleared again straight after the call so it cannot affect the reward video
        // below.
        setPaying(true);
        Ads.showInterstitialAd(activity);
        setPaying(false);
        assertNull(ShadowDialog.getLatestDialog());

        Ads.loadRewardVideoAd(activity, listener);
        idle();
        Ads.showRewardVideoAd(activity);
        Dialog video = ShadowDialog.getLatestDialog();
        // While the reward video's dialog shows, the interstitial must not replace it or add
        // "opened" to heard.
        Ads.showInterstitialAd(activity);
        assertSame(video, ShadowDialog.getLatestDialog());
        assertEquals(List.of("loaded", "loaded", "started"), heard);
    }

    @Test
    public void videoInterstitialGoesThroughTheUnifiedAd() throws Exception {
        start(VIVO_VIDEO_INTERSTITIAL);
        Ads.loadInterstitialAd(activity, listener);
        idle();

        Ads.showInterstitialAd(activity);
        // These two log lines come from the video path's start and completion callbacks, each
        // logged once.
        assertEquals(1, logged("视频开始播放"));
        closeLatestDialog();
        assertEquals(1, logged("视频播放完成"));
        assertEquals(List.of("loaded", "opened", "closed"), heard);
        // The video interstitial also loads again 3000 ms after its close.
        idleFor(3000);
        assertTrue(Ads.isInterstitialAdLoaded(activity));
    }

    // rewarded video

    @Test
    public void rewardVideoRewardsFinishesVideoActivityAndLoadsAgainAfterTheTimeSinceItsLoad() throws Exception {
        start(VIVO);
        Ads.loadRewardVideoAd(activity, listener);
        idle();
        // Building a VideoActivity sets VideoActivity.me, which the test later expects to be
        // finishing.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class).setup();
        // Ages the load by 20 s before the show.
        idleFor(20000);

        Ads.showRewardVideoAd(activity);
        closeLatestDialog();
        assertEquals(List.of("loaded", "started", "rewarded '' 0.0", "closed"), heard);
        assertTrue(video.get().isFinishing());
        // With the load 20 s old at close, the next load comes 20000 ms after the close.
        assertLoadedAgainAfter(20000, () -> Ads.isRewardVideoAdLoaded(activity));
    }

    @Test
    public void rewardVideoLoadsAgainAfter3SecondsOnceItsLoadIsAMinuteOld() throws Exception {
        start(VIVO);
        Ads.loadRewardVideoAd(activity, listener);
        idle();
        // Once the load is 60 s old at the show, the reload after close falls to 3000 ms.
        idleFor(60000);

        Ads.showRewardVideoAd(activity);
        closeLatestDialog();
        assertLoadedAgainAfter(3000, () -> Ads.isRewardVideoAdLoaded(activity));
    }
}
