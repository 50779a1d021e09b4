/*
 * Exercises AdmobManager under Robolectric: consent and SDK init, native and app-open loading,
 * inline and full-screen native display from a JSON layout, hiding, destroy and log levels.
 * Results are read back from the UnityPlayer log tag, whose lines the events helper parses as
 * GameObject.method(json). Before building a UnityPlayerActivity, each test clears the manager
 * singleton and the app-open showing flag by reflection, so no state carries over. Ads are loaded,
 * the main looper is idled, and only then are they shown.
 */
package com.b100.ads.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdmobManagerTest {
    /**
     * Two format slots: %d is the root's countdown seconds and %s the close button's text. Width
     * -1 is Android's MATCH_PARENT. The close button is child 6 of the LinearLayout, which tests
     * read by position, and the RatingBar has no asset id.
     */
    static final String LAYOUT = "{\"type\":\"NativeAdView\",\"props\":{\"layout\":{\"width\":-1,\"height\":300},"
            + "\"countdownSeconds\":%d},\"children\":[{\"type\":\"LinearLayout\",\"props\":{\"layout\":{\"width\":-1,\"height\":-1}},"
            + "\"children\":[{\"type\":\"TextView\",\"props\":{\"assetId\":\"ad_headline\",\"textColor\":\"#11223380\"}},"
            + "{\"type\":\"TextView\",\"props\":{\"assetId\":\"ad_body\"}},"
            + "{\"type\":\"ImageView\",\"props\":{\"assetId\":\"ad_icon\"}},"
            + "{\"type\":\"MediaView\",\"props\":{\"assetId\":\"ad_media\",\"layout\":{\"width\":-1,\"height\":150}}},"
            + "{\"type\":\"RatingBar\",\"props\":{}},"
            + "{\"type\":\"Button\",\"props\":{\"assetId\":\"ad_call_to_action\"}},"
            + "{\"type\":\"Button\",\"props\":{\"assetId\":\"ad_close_button\",\"text\":\"%s\"}}]}]}";

    private Activity activity;
    private AdmobManager manager;

    @Before
    public void startGame() throws Exception {
        // instance is the private singleton field; setting it to null makes getInstance build a
        // fresh manager for this test.
        Field instance = AdmobManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // isShowingAd is static and set while an app-open ad shows, so it is cleared here or an
        // earlier test could block later shows.
        AppOpenAdManager.isShowingAd.set(false);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        manager = AdmobManager.getInstance();
    }

    @After
    public void restoreLogLevel() {
        // setLogLevel is static, so the level that setLogLevelSilencesTheLevelsLeftOut lowers is
        // put back after every test.
        AdmobManager.setLogLevel(0x0F);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages that Unity received for that event on the manager's GameObject. */
    static List<JSONObject> events(String event) throws Exception {
        String prefix = UnityCallbackBridge.GAME_OBJECT + "." + event + "(";
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) {
                // Example: for OnAdLoaded, a line "AdmobManager.OnAdLoaded({...})" gives the text
                // between the prefix and the final ")", parsed as JSON.
                found.add(new JSONObject(item.msg.substring(prefix.length(), item.msg.length() - 1)));
            }
        }
        return found;
    }

    /**
     * Same depth-first text search as CollapHideIcon, except that the starting view itself may be
     * the match.
     */
    static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private FrameLayout content() {
        return activity.findViewById(android.R.id.content);
    }

    /** initialize as Unity calls it; the consent screen that it starts is not needed here. */
    private void initialize() {
        manager.initialize(activity);
        // Robolectric's getNextStartedActivity consumes the UmpActivity intent here, so a later
        // launchStarted sees the next intent instead.
        assertEquals(UmpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private NativeAdView showInline(int countdown, String closeText) {
        // Only the first call initialises, so one test can show several ads on the same manager.
        if (manager.getNativeAdManager() == null) {
            initialize();
        }
        manager.loadNativeAd("main", "native-image", true);
        idle();
        manager.showNativeAdInline("main", String.format(LAYOUT, countdown, closeText), "lobby");
        // The inline ad is expected as the last child of android.R.id.content.
        return (NativeAdView) content().getChildAt(content().getChildCount() - 1);
    }

    private <T extends Activity> ActivityController<T> launchStarted(Class<T> type) {
        // Takes the next intent the game activity started, checks its class and builds that
        // activity from it, so extras such as the placement reach it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void initializeRunsConsentThenInitialisesTheSdkOnce() throws Exception {
        manager.initialize(activity);
        ActivityController<UmpActivity> ump = launchStarted(UmpActivity.class);
        long deadline = System.currentTimeMillis() + 5000;
        // SDK init finishes asynchronously, so the test polls for up to five seconds until
        // OnAdProviderInited appears.
        while (events("OnAdProviderInited").isEmpty() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("Admob", events("OnAdProviderInited").get(0).getString("AdProvider"));
        // Once consent is done the consent activity finishes itself.
        assertTrue(ump.get().isFinishing());

        // A second initialize starts no consent screen, so initialisation runs once.
        manager.initialize(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadNativeAdReportsLoadLoadedFailureClickAndRevenue() throws Exception {
        initialize();
        manager.loadNativeAd("main", "native-image", true);
        manager.loadNativeAd("other", "unknown-unit", false, 2, 0);
        // OnAdLoad is reported at once for both calls, before the looper runs; loaded and failed
        // events come only after idling.
        assertEquals(2, events("OnAdLoad").size());
        idle();
        JSONObject loaded = events("OnAdLoaded").get(0);
        assertEquals("main", loaded.getString("AdUnitName"));
        assertEquals("native-image", loaded.getString("AdUnitId"));
        assertEquals("AdMobAdapter", loaded.getString("AdNetworkName"));
        JSONObject failed = events("OnAdLoadFailed").get(0);
        assertEquals("other", failed.getString("AdUnitName"));
        // The failure for "unknown-unit" carries an error text containing "No fill".
        assertTrue(failed.getString("AdLoadError").contains("No fill"));

        NativeAdView view = showInline(0, "X");
        // Revenue is reported once the ad is shown, tagged with that show's placement.
        JSONObject revenue = events("OnAdRevenue").get(0);
        assertEquals(1.5, revenue.getDouble("AdRevenue"), 1e-6);
        assertEquals("USD", revenue.getString("AdRevenueCurrency"));
        assertEquals("lobby", revenue.getString("Placement"));
        // Clicking the bound headline view reports OnAdClicked for the ad unit name.
        view.getHeadlineView().performClick();
        assertEquals("main", events("OnAdClicked").get(0).getString("AdUnitName"));
    }

    @Test
    public void showNativeAdInlineBuildsTheLayoutAndClosesAfterTheCountdown() throws Exception {
        int children = content().getChildCount();
        NativeAdView view = showInline(3, "X");
        assertEquals(children + 1, content().getChildCount());
        TextView headline = (TextView) view.getHeadlineView();
        assertEquals("Castle Builder", headline.getText().toString());
        // "#RRGGBBAA" is reordered to Android's ARGB.
        assertEquals(0x80112233, headline.getCurrentTextColor());
        assertEquals("Build your own kingdom, stone by stone.", ((TextView) view.getBodyView()).getText().toString());
        assertEquals("Install", ((TextView) view.getCallToActionView()).getText().toString());
        assertEquals(1, view.getMediaView().getChildCount());
        assertEquals("lobby", events("OnAdDisplay").get(0).getString("Placement"));

        // Index 6 inside the LinearLayout is the close button from LAYOUT; it starts disabled
        // while the countdown runs.
        Button close = (Button) ((ViewGroup) view.getChildAt(0)).getChildAt(6);
        assertFalse(close.isEnabled());
        // At 1.5 s into a 3 s countdown the text reads "1"; at 3.5 s in all it shows the close
        // text and becomes enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("1", close.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("X", close.getText().toString());
        assertTrue(close.isEnabled());
        close.performClick();
        // Clicking close detaches the view and reports OnAdDismissed with the show's placement.
        assertNull(view.getParent());
        assertEquals("lobby", events("OnAdDismissed").get(0).getString("Placement"));

        // The older overload, another root type, and a name without a loaded ad show nothing.
        manager.showNativeAd("main", "{\"type\":\"FrameLayout\"}");
        manager.showNativeAd("missing", String.format(LAYOUT, 0, "X"), "");
        // Neither call adds a view: the two-argument overload with a FrameLayout root, nor a name
        // with no loaded ad.
        assertEquals(children, content().getChildCount());
    }

    @Test
    public void closeButtonRulesFollowTheCountdown() throws Exception {
        // Countdown 0 leaves the close button enabled and visible from the start.
        NativeAdView immediate = showInline(0, "Skip");
        Button skip = findButton(immediate, "Skip");
        assertTrue(skip.isEnabled());
        assertEquals(View.VISIBLE, skip.getVisibility());

        // Countdown -1 hides the close button entirely, GONE.
        NativeAdView hidden = showInline(-1, "Skip");
        View close = ((ViewGroup) hidden.getChildAt(0)).getChildAt(6);
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void showNativeAdFullScreenIgnoresBackAndClosesWithTheButton() throws Exception {
        initialize();
        manager.loadNativeAd("main", "native-image", true);
        idle();
        // Full-screen display goes through a started FullScreenAdmobNativeAdActivity, built here
        // from its intent.
        manager.showNativeAdFullScreen("main", String.format(LAYOUT, 0, "X"), "shop");
        ActivityController<FullScreenAdmobNativeAdActivity> screen = launchStarted(FullScreenAdmobNativeAdActivity.class);
        FullScreenAdmobNativeAdActivity full = screen.get();
        assertEquals("shop", events("OnAdDisplay").get(0).getString("Placement"));
        NativeAdView view = (NativeAdView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Castle Builder", ((TextView) view.getHeadlineView()).getText().toString());

        // The back key, onBackPressed and even finish() all leave the activity running; only the
        // close button finishes it.
        full.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        full.onBackPressed();
        full.finish();
        assertFalse(full.isFinishing());
        findButton(view, "X").performClick();
        assertTrue(full.isFinishing());
        screen.pause().stop().destroy();
        // OnAdDismissed with placement "shop" is present once the activity has been destroyed.
        assertEquals("shop", events("OnAdDismissed").get(0).getString("Placement"));
    }

    @Test
    public void showingTheSameNameAgainReportsEachShowsPlacement() throws Exception {
        showInline(0, "X");
        // Showing "main" again while it is shown dismisses the first show with its own placement
        // "lobby", and no display event falls back to "Unknown".
        manager.showNativeAdInline("main", String.format(LAYOUT, 0, "X"), "shop");
        assertEquals("lobby", events("OnAdDismissed").get(0).getString("Placement"));
        for (JSONObject display : events("OnAdDisplay")) {
            assertFalse(display.toString(), "Unknown".equals(display.getString("Placement")));
        }
        manager.hideNativeAd("main");
        // Hiding then dismisses the second show with "shop".
        assertEquals("shop", events("OnAdDismissed").get(1).getString("Placement"));
    }

    @Test
    public void hideNativeAdRemovesTheInlineAdOnce() throws Exception {
        NativeAdView view = showInline(0, "X");
        manager.hideNativeAd("main");
        // The second hide does nothing, so only one dismiss event is reported.
        manager.hideNativeAd("main");
        assertNull(view.getParent());
        assertEquals(1, events("OnAdDismissed").size());
    }

    @Test
    public void appOpenAdLoadsShowsAndDismisses() throws Exception {
        initialize();
        manager.loadAppOpenAd("open", "app-open");
        idle();
        assertEquals("AdMob Network", events("OnAdLoaded").get(0).getString("AdNetworkName"));
        // A cached, unexpired ad answers at once, without a new load.
        manager.loadAppOpenAd("open", "app-open");
        assertEquals(2, events("OnAdLoaded").size());
        assertEquals(1, events("OnAdLoad").size());

        manager.showAppOpenAd("open", "start");
        idle();
        // Showing starts AppOpenAdActivity once the looper runs, and display and revenue 3.0 are
        // reported with placement "start" while isShowingAd is true.
        ActivityController<AppOpenAdActivity> screen = launchStarted(AppOpenAdActivity.class);
        assertEquals("start", events("OnAdDisplay").get(0).getString("Placement"));
        assertEquals(3.0, events("OnAdRevenue").get(0).getDouble("AdRevenue"), 1e-6);
        assertTrue(AppOpenAdManager.isShowingAd.get());
        findButton(screen.get().getWindow().getDecorView(), "Close").performClick();
        assertEquals("start", events("OnAdDismissed").get(0).getString("Placement"));
        assertTrue(screen.get().isFinishing());
        assertFalse(AppOpenAdManager.isShowingAd.get());
        // A shown app-open ad is used up and the cache no longer holds it, so the single-argument
        // show below starts nothing.
        assertNull(manager.getAppOpenAdManager().getAd("open"));

        manager.showAppOpenAd("open");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppOpenAdManager.isShowingAd.get());
    }

    @Test
    public void appOpenExpiryAndOneShowAtATime() throws Exception {
        initialize();
        manager.loadAppOpenAd("open", "app-open");
        idle();
        Field poolField = AppOpenAdManager.class.getDeclaredField("adPool");
        poolField.setAccessible(true);
        Object cached = ((Map<?, ?>) poolField.get(manager.getAppOpenAdManager())).get("open");
        Field loadTime = cached.getClass().getDeclaredField("loadTime");
        loadTime.setAccessible(true);
        // loadTime of the private pool entry is moved four hours back, so getAd treats the ad as
        // expired and answers null.
        loadTime.setLong(cached, System.currentTimeMillis() - 4 * 3600 * 1000L);
        assertNull(manager.getAppOpenAdManager().getAd("open"));

        // An expired ad is loaded again rather than answered from the cache.
        manager.loadAppOpenAd("open", "app-open");
        assertEquals(2, events("OnAdLoad").size());
        idle();
        assertNotNull(manager.getAppOpenAdManager().getAd("open"));

        manager.showAppOpenAd("open", "first");
        manager.showAppOpenAd("open", "second");
        idle();
        // Two shows in a row start one activity, carrying "first" as its placement extra; the
        // second show is dropped while the first is running.
        assertEquals("first", shadowOf(activity).getNextStartedActivity().getStringExtra("placement"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void destroyClearsAdsAndViewsAndInitializeBindsAgain() throws Exception {
        NativeAdView view = showInline(0, "X");
        manager.loadAppOpenAd("open", "app-open");
        idle();
        // destroy detaches the inline view, empties both ad caches and reports two OnAdDismissed
        // events.
        manager.destroy();
        idle();
        assertNull(view.getParent());
        assertNull(manager.getNativeAdManager().getAd("main"));
        assertNull(manager.getAppOpenAdManager().getAd("open"));
        assertEquals(2, events("OnAdDismissed").size());

        manager.loadNativeAd("main", "native-image", true);
        // After destroy, loading reports nothing new until initialize binds the manager again.
        assertEquals(2, events("OnAdLoad").size());
        manager.initialize(activity);
        manager.loadNativeAd("main", "native-image", true);
        assertEquals(3, events("OnAdLoad").size());
    }

    @Test
    public void setLogLevelSilencesTheLevelsLeftOut() throws Exception {
        // Only the ERROR flag is kept: the failure line under tag b100 still appears, while
        // "Loading native ad" does not.
        AdmobManager.setLogLevel(LogUtil.LogFlag.ERROR.value);
        manager.initialize(activity);
        manager.loadNativeAd("other", "unknown-unit", true);
        idle();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("b100")) {
            lines.add(item.msg);
        }
        assertTrue(lines.stream().anyMatch(line -> line.contains("Native ad failed to load")));
        assertFalse(lines.stream().anyMatch(line -> line.contains("Loading native ad")));
    }

    @Test
    public void adLayoutDefaultsAndMissingType() throws Exception {
        // A node with only a type gets WRAP_CONTENT size, black text of size 14, countdown -1 (the
        // value that hides the close button above), blur on, scale 1, no asset id and no children.
        AdLayout.ViewNode node = new AdLayout.ViewNode(new JSONObject("{\"type\":\"TextView\"}"));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, node.props.layout.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, node.props.layout.height);
        assertEquals("#000000", node.props.textColor);
        assertEquals(14, node.props.textSize);
        assertEquals(-1, node.props.countdownSeconds);
        assertTrue(node.props.useBlurBackground);
        assertEquals(1f, node.props.scaleX, 0f);
        assertNull(node.props.assetId);
        assertTrue(node.children.isEmpty());
        try {
            // A node without "type" must throw JSONException.
            new AdLayout.ViewNode(new JSONObject("{\"children\":[]}"));
            throw new AssertionError("a node without type must be refused");
        } catch (org.json.JSONException expected) {
            // "type" is required.
        }
    }
}
