/*
 * Drives the plug-in as Unity's C# side would and prints the messages Unity receives. It places
 * two AdMyb template ads, then runs AdmobManager consent, an inline native and an app-open ad.
 * Finally it runs a fake interstitial over a pooled native ad. Each step spins the main looper
 * until a condition holds or five seconds pass. launchStarted then builds whatever activity the
 * previous call started. Nothing is asserted.
 */
package com.priterex.game234.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alroto.adMyb.AdMyb;
import com.alroto.adMyb.AdTemplateRegistry;
import com.alroto.adMyb.UnityAdBridge;
import com.b100.ads.admob.AdmobManager;
import com.b100.ads.ext.NativeFakeInterActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/**
 * Plays the game's part under Robolectric (not a test): starts the game activity, calls the
 * plug-in as Unity's C# code would, launches each activity the plug-in starts, and prints what
 * Unity receives. Run it with {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String INLINE_LAYOUT = "{\"type\":\"NativeAdView\",\"props\":{\"layout\":{\"width\":-1,\"height\":220,\"gravity\":80},"
            + "\"backgroundColor\":\"#FFFFFF\",\"countdownSeconds\":3},\"children\":[{\"type\":\"LinearLayout\","
            + "\"props\":{\"layout\":{\"width\":-1,\"height\":-1}},\"children\":["
            + "{\"type\":\"TextView\",\"props\":{\"assetId\":\"ad_headline\",\"textSize\":16}},"
            + "{\"type\":\"TextView\",\"props\":{\"assetId\":\"ad_body\"}},"
            + "{\"type\":\"MediaView\",\"props\":{\"assetId\":\"ad_media\",\"layout\":{\"width\":-1,\"height\":100}}},"
            + "{\"type\":\"Button\",\"props\":{\"assetId\":\"ad_call_to_action\"}},"
            + "{\"type\":\"Button\",\"props\":{\"assetId\":\"ad_close_button\"}}]}]}";

    /**
     * Runs at least one pass, so runLooperUntil(() -> true) is a single idle. The 20 ms real sleep
     * gives work off the main thread time to post back. Reaching the deadline just returns and
     * never fails the run.
     */
    private static void runLooperUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    private static boolean unityGot(String method) {
        // Matches any receiver object, only the ".Method(" part of the logged call.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().anyMatch(item -> item.msg.contains("." + method + "("));
    }

    /** Starts the activity that the plug-in asked for, as Android would. */
    private static void launchStarted(Activity game) throws ClassNotFoundException {
        android.content.Intent intent = shadowOf(game).getNextStartedActivity();
        // A null intent throws a NullPointerException. A class that is not an Activity fails at
        // asSubclass with a ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // AdMyb: overlay ads at rectangles.
        UnityAdBridge.initAd(game, new AdMyb.InitCallback() {
            @Override
            public void onResult(boolean success) {
                System.out.println("AdMyb <- onResult(" + success + ")");
            }

            @Override
            public void onPaid(String paidEventJson) {
                System.out.println("AdMyb <- onPaid(" + paidEventJson + ")");
            }
        }, new String[] {"native-image", "native-video"});
        // Ads are placed only after slot 0 reports ready for Small_Square. The two setAd calls are
        // then checked through the same slot and id pairs (0, 1) and (1, 2) in isShowing.
        runLooperUntil(() -> UnityAdBridge.isReady(0, AdTemplateRegistry.Small_Square));
        UnityAdBridge.setAd(0, 1L, 300, 250, 20, 50, AdTemplateRegistry.Small_Square, 0);
        UnityAdBridge.setAd(1, 2L, 320, 100, 0, 400, AdTemplateRegistry.Small_Landscape, 0);
        runLooperUntil(() -> UnityAdBridge.isShowing(0, 1L) && UnityAdBridge.isShowing(1, 2L));
        System.out.println("AdMyb isShowing(0, 1)=" + UnityAdBridge.isShowing(0, 1L)
                + ", isShowing(1, 2)=" + UnityAdBridge.isShowing(1, 2L));

        // AdMob manager: consent, native inline, app open.
        AdmobManager ads = AdmobManager.getInstance();
        ads.initialize(game);
        // The first started activity is the consent screen requested by initialize.
        // OnAdProviderInited is awaited before any load is made.
        launchStarted(game);
        runLooperUntil(() -> unityGot("OnAdProviderInited"));
        ads.loadNativeAd("native", "native-image", true);
        ads.loadAppOpenAd("appopen", "app-open");
        // The inline show waits until the native manager holds the "native" ad; showing earlier
        // would find no ad.
        runLooperUntil(() -> ads.getNativeAdManager().getAd("native") != null);
        ads.showNativeAdInline("native", INLINE_LAYOUT, "lobby");
        ads.showAppOpenAd("appopen", "start");
        runLooperUntil(() -> true);
        // Launches the activity started by showAppOpenAd.
        launchStarted(game);

        // Extensions: the fake interstitial over a pooled native ad.
        ads.loadNativeAd("inter", "native-video", false);
        runLooperUntil(() -> ads.getNativeAdManager().getAd("inter") != null);
        // Events go to the receiver "AdsReceiver" and method "OnNativeEvent", so they are logged
        // under those names instead of Ads.OnNative.
        NativeFakeInterActivity.show("inter", "menu", 5, true, false, 5, false,
                "AdsReceiver", "OnNativeEvent", false, false);
        launchStarted(game);
        runLooperUntil(() -> true);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity <- " + item.msg);
        }
        UnityAdBridge.clearAll();
    }
}
