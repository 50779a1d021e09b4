/*
 * Checks the ad extensions under Robolectric. Each test starts a UnityPlayerActivity, builds a new
 * AdmobManager singleton and pools a native ad named "inter". It then drives
 * NativeFakeInterActivity, SplitNativeCache, the Collap* helpers, NativeMediaFit and
 * NativeAdViews. The events sent to Unity are read back from ShadowLog under UnityPlayer.TAG.
 * Timed behaviour is driven by advancing the main looper's clock. Static state in
 * SplitNativeCache, NativeFakeInterActivity and CollapOverlay outlives a test, so reset() restores
 * it after each one.
 */
package com.b100.ads.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.b100.ads.admob.AdmobManager;
import com.google.android.gms.ads.nativead.NativeAd;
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

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {
    private static final String CLOSE = "Close ad";
    /**
     * Layout JSON for showInline: a full-width panel 200 high holding headline, body, a rating
     * bar, an 80-high media view and a close button labelled CLOSE. The Collap* tests pass CLOSE
     * to find this panel, and an unknown text finds nothing, so the label and the constant must
     * stay equal. The 200 height is also the slide-in start offset checked later.
     */
    private static final String INLINE = "{\"type\":\"NativeAdView\",\"props\":{\"layout\":{\"width\":-1,\"height\":200,\"gravity\":80},"
            + "\"countdownSeconds\":0,\"useBlurBackground\":false},\"children\":[{\"type\":\"LinearLayout\",\"props\":{\"layout\":{\"width\":-1,\"height\":-1}},"
            + "\"children\":[{\"type\":\"TextView\",\"props\":{\"assetId\":\"ad_headline\"}},"
            + "{\"type\":\"TextView\",\"props\":{\"assetId\":\"ad_body\"}},"
            + "{\"type\":\"RatingBar\",\"props\":{}},"
            + "{\"type\":\"MediaView\",\"props\":{\"assetId\":\"ad_media\",\"layout\":{\"width\":-1,\"height\":80}}},"
            + "{\"type\":\"Button\",\"props\":{\"assetId\":\"ad_close_button\",\"text\":\"" + CLOSE + "\"}}]}]}";

    private Activity activity;
    private AdmobManager manager;

    @Before
    public void startGame() throws Exception {
        // The manager is a static singleton; without clearing it first, getInstance would hand
        // back the instance left by the previous test.
        resetManager();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        manager = AdmobManager.getInstance();
        manager.initialize(activity);
        // Initialising starts one activity; it is taken off the queue here so that later
        // getNextStartedActivity calls only see screens started by the test.
        shadowOf(activity).getNextStartedActivity(); // the consent screen
        // Every test relies on this pooled "inter" ad, e.g. its headline and 4.5 rating are
        // asserted on the fake interstitial.
        load("inter", "native-image");
    }

    @After
    public void reset() throws Exception {
        // Queued ads are released before the capacity goes back to its default. The private static
        // "supported" flag is set back to true by reflection because
        // splitNativeCacheLockingAndAnUnreachablePool leaves it off (size reports -1).
        SplitNativeCache.release();
        SplitNativeCache.setCapacity(SplitNativeCache.CAPACITY);
        Field supported = SplitNativeCache.class.getDeclaredField("supported");
        supported.setAccessible(true);
        supported.set(null, true);
        NativeFakeInterActivity.setDarkTheme(false);
        CollapOverlay.hide();
    }

    /**
     * Nulls AdmobManager's private static "instance" so the next getInstance builds a new manager;
     * a test also calls it mid-way to make the ad pool unreachable.
     */
    private static void resetManager() throws Exception {
        Field instance = AdmobManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void load(String name, String unitId) {
        manager.loadNativeAd(name, unitId, true);
        // Running the queued main-looper work lets the load finish before the test reads the pool.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the looper clock by ms and runs every post that falls due, which is how
        // countdowns and delayed buttons are made to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The events Unity's GameObject "Ads" received through method OnNative. */
    private static List<String> events() throws Exception {
        // Events are returned in the order they were logged, so tests can assert both which events
        // came and their sequence.
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith("Ads.OnNative(")) {
                // A message looks like Ads.OnNative({...}); substring(13, length - 1) drops the
                // 13-character prefix "Ads.OnNative(" and the closing parenthesis, leaving the
                // JSON whose Event field is kept.
                found.add(new JSONObject(item.msg.substring(13, item.msg.length() - 1)).getString("Event"));
            }
        }
        return found;
    }

    /**
     * Depth-first walk adding every view of the given type, parents before their children; a
     * ViewGroup that matches is both added and searched.
     */
    private static void collect(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /**
     * Only each view's own visibility is checked, so a VISIBLE TextView inside a GONE parent is
     * still reported.
     */
    private static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> out = new ArrayList<>();
        for (View view : views) {
            if (view.getVisibility() == View.VISIBLE) {
                out.add(((TextView) view).getText().toString());
            }
        }
        return out;
    }

    private ActivityController<NativeFakeInterActivity> launchFakeInter() {
        // Throws a NullPointerException if no activity was started, so a test expecting none must
        // check getNextStartedActivity for null itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeFakeInterActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume with the started intent, so the screen reads the
        // same extras it would on a device.
        return Robolectric.buildActivity(NativeFakeInterActivity.class, intent).setup();
    }

    /** The overlay of the fake interstitial: countdown, close, "Open store", random close. */
    private static ViewGroup overlay(Activity screen) {
        // Relies on the screen's layout order: the overlay is child 1 of the first content child.
        // Tests then index its children (1, 2, 3), so reordering the screen's views breaks every
        // overlay lookup here.
        FrameLayout content = screen.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    private NativeAdView showInline(String name) {
        // The panel is taken to be the last child added to the game's content frame.
        manager.showNativeAdInline(name, INLINE, "game");
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (NativeAdView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void fakeInterShowsThePooledAdCountsDownAndCloses() throws Exception {
        // Only OnAdDisplay is expected after the screen opens. The close button is expected to
        // stay hidden until 3000 ms have passed. The screen asks for sensor portrait with these
        // arguments.
        NativeFakeInterActivity.show("inter", "menu", 3, true, false, 5, false, "Ads", "OnNative", false, false);
        ActivityController<NativeFakeInterActivity> screen = launchFakeInter();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, screen.get().getRequestedOrientation());
        assertEquals(List.of("OnAdDisplay"), events());
        List<String> shown = texts(screen.get().findViewById(android.R.id.content));
        for (String text : new String[] {"Castle Builder", "Build your own kingdom, stone by stone.", "Install",
                "Stone Games", "Free", "Google Play", "3"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        List<View> stars = new ArrayList<>();
        collect(screen.get().findViewById(android.R.id.content), RatingBar.class, stars);
        // Tolerance 0.01 on the pooled ad's 4.5 star rating.
        assertEquals(4.5f, ((RatingBar) stars.get(0)).getRating(), 0.01f);

        View close = overlay(screen.get()).getChildAt(1);
        assertEquals(View.GONE, close.getVisibility());
        // Before this idle the close is GONE; 3000 ms of looper time must pass before it turns
        // VISIBLE.
        idleFor(3000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(screen.get().isFinishing());
        // The dismiss event is checked only after the full pause, stop and destroy sequence has
        // run.
        screen.pause().stop().destroy();
        assertEquals(List.of("OnAdDisplay", "OnAdDismissed"), events());
    }

    @Test
    public void forceCloseShowsOpenStoreThenARandomCorner() throws Exception {
        // Trace: after 1000 ms "Open store" (child 2) shows while the close (1) and random close
        // (3) stay hidden; 2000 ms later, 3000 ms in total, the random close shows and clicking it
        // finishes the screen. These arguments give sensor landscape.
        NativeFakeInterActivity.show("inter", "menu", 1, false, true, 2, false, "Ads", "OnNative", false, true);
        ActivityController<NativeFakeInterActivity> screen = launchFakeInter();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.get().getRequestedOrientation());
        ViewGroup overlay = overlay(screen.get());
        idleFor(1000);
        assertEquals("Open store", ((TextView) overlay.getChildAt(2)).getText().toString());
        assertEquals(View.VISIBLE, overlay.getChildAt(2).getVisibility());
        assertEquals(View.GONE, overlay.getChildAt(1).getVisibility());
        assertEquals(View.GONE, overlay.getChildAt(3).getVisibility());
        idleFor(2000);
        assertEquals(View.VISIBLE, overlay.getChildAt(3).getVisibility());
        overlay.getChildAt(3).performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void leavingTheScreenCountsAsAClickAndOpensTheClose() throws Exception {
        // Same timings as the previous test but with hideCloseDuringDelay, so "Open store" never
        // appears. Pausing the screen, as when the user leaves for the store, makes the normal
        // close visible.
        NativeFakeInterActivity.show("inter", "menu", 1, false, true, 2, true, "Ads", "OnNative", false, false);
        ActivityController<NativeFakeInterActivity> screen = launchFakeInter();
        ViewGroup overlay = overlay(screen.get());
        idleFor(1000);
        // hideCloseDuringDelay: nothing shows until the forced close.
        assertEquals(View.GONE, overlay.getChildAt(2).getVisibility());
        screen.pause();
        assertEquals(View.VISIBLE, overlay.getChildAt(1).getVisibility());
        assertEquals(View.GONE, overlay.getChildAt(3).getVisibility());
        // The forced close is cancelled by the click.
        screen.resume();
        // Even 3 s after resuming, the random close stays GONE. The back press is then expected to
        // finish the screen.
        idleFor(3000);
        assertEquals(View.GONE, overlay.getChildAt(3).getVisibility());
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void fakeInterWithoutAnAdFailsWithoutAScreen() throws Exception {
        // No ad is pooled under "missing", so no screen may start and only OnAdDisplayFailed
        // reaches Unity.
        NativeFakeInterActivity.show("missing", "menu", 3, true, false, 5, false, "Ads", "OnNative", false, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("OnAdDisplayFailed"), events());
    }

    @Test
    public void fakeInterFromCacheLocksTheQueueAndGivesTheAdBack() throws Exception {
        // Offering moves the pooled ad into the cache, leaving the "inter" slot empty. The fake
        // interstitial is then expected to show it from the cache.
        NativeAd pooled = AarBridge.getNativeAd("inter");
        SplitNativeCache.offer("inter");
        assertNull(AarBridge.getNativeAd("inter"));
        NativeFakeInterActivity.show("inter", "menu", 0, true, false, 0, false, "Ads", "OnNative", true, false);
        ActivityController<NativeFakeInterActivity> screen = launchFakeInter();
        assertTrue(texts(screen.get().findViewById(android.R.id.content)).contains("Castle Builder"));

        load("other", "native-video");
        SplitNativeCache.offer("other");
        // While the screen is up the queue is locked: it keeps only the ad being shown, and
        // "other" stays in the pool.
        assertEquals(1, SplitNativeCache.size());
        assertNotNull(AarBridge.getNativeAd("other"));

        overlay(screen.get()).getChildAt(1).performClick();
        screen.pause().stop().destroy();
        assertEquals(0, SplitNativeCache.size());
        // Closing unlocks and empties the queue and returns the very same NativeAd object to the
        // "inter" slot.
        assertSame(pooled, AarBridge.getNativeAd("inter"));
    }

    @Test
    public void showFromBindsARegisteredSourceAndUnbindsOnClose() throws Exception {
        List<String> calls = new ArrayList<>();
        // A source under the key "source" that has an ad only for unit "unit"; bind fills the
        // views and returns their root, and bind and unbind calls are recorded to check their
        // order.
        NativeAdSources.register("source", new NativeAdSource() {
            @Override
            public boolean hasAd(String adUnitId) {
                return "unit".equals(adUnitId);
            }

            @Override
            public View bind(Activity screen, String adUnitId, NativeAdViews views, Runnable onDone) {
                calls.add("bind " + adUnitId);
                views.setTexts("Source headline", null, "Source body", "Go");
                return views.root;
            }

            @Override
            public void unbind(String adUnitId) {
                calls.add("unbind " + adUnitId);
            }
        });
        // Dark theme makes the screen's root background the dark palette colour; reset() turns it
        // back off.
        NativeFakeInterActivity.setDarkTheme(true);
        NativeFakeInterActivity.showFrom("source", "unit", "menu", 0, true, false, 0, false, "Ads", "OnNative", false);
        ActivityController<NativeFakeInterActivity> screen = launchFakeInter();
        FrameLayout content = screen.get().findViewById(android.R.id.content);
        assertTrue(texts(content).contains("Source headline"));
        assertEquals(SingleNativeLayout.palette(true).background,
                ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        overlay(screen.get()).getChildAt(1).performClick();
        screen.pause().stop().destroy();
        assertEquals(List.of("bind unit", "unbind unit"), calls);

        // Neither call starts a screen: the registered source has no ad for "other", and "unknown"
        // is not registered. Each sends OnAdDisplayFailed after the first run's display and
        // dismiss events.
        NativeFakeInterActivity.showFrom("source", "other", "menu", 0, true, false, 0, false, "Ads", "OnNative", false);
        NativeFakeInterActivity.showFrom("unknown", "unit", "menu", 0, true, false, 0, false, "Ads", "OnNative", false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("OnAdDisplay", "OnAdDismissed", "OnAdDisplayFailed", "OnAdDisplayFailed"), events());
    }

    @Test
    public void splitNativeCacheQueuesPooledAdsUpToItsCapacity() throws Exception {
        load("video", "native-video");
        load("plain", "native-no-body");
        // The content key is the headline, a newline and the body; an ad with no body keeps the
        // newline with nothing after it.
        assertEquals("Castle Builder\nBuild your own kingdom, stone by stone.", SplitNativeCache.contentKey("inter"));
        assertEquals("Puzzle Garden\n", SplitNativeCache.contentKey("plain"));
        NativeAd inter = AarBridge.getNativeAd("inter");
        NativeAd video = AarBridge.getNativeAd("video");

        SplitNativeCache.offer("inter");
        SplitNativeCache.offer("video");
        // The default capacity holds two ads, so this third offer is not queued.
        SplitNativeCache.offer("plain");
        // The full queue gives the newest ad back to the pool.
        assertEquals(2, SplitNativeCache.size());
        assertTrue(SplitNativeCache.hasAd("plain"));
        assertFalse(SplitNativeCache.hasAd("inter"));
        // Index 0 is the oldest queued ad; an index past the end gives null rather than throwing.
        assertSame(inter, SplitNativeCache.get(0));
        assertNull(SplitNativeCache.get(2));

        // Shrinking gives the oldest back.
        SplitNativeCache.setCapacity(0);
        assertEquals(1, SplitNativeCache.capacity());
        assertSame(inter, AarBridge.getNativeAd("inter"));
        assertSame(video, SplitNativeCache.getFirst());
        SplitNativeCache.setCapacity(9);
        assertEquals(SplitNativeCache.MAX_CAPACITY, SplitNativeCache.capacity());

        // A refilled pool slot refuses the queued ad, which is then destroyed.
        load("video", "native-video");
        NativeAd refill = AarBridge.getNativeAd("video");
        SplitNativeCache.clear();
        assertEquals(0, SplitNativeCache.size());
        assertSame(refill, AarBridge.getNativeAd("video"));
        assertTrue(ShadowLog.getLogsForTag("NativeAd").stream().anyMatch(item -> item.msg.contains("Racing Stars")));

        // Discard leaves the "plain" pool slot empty.
        SplitNativeCache.discard("plain");
        assertNull(AarBridge.getNativeAd("plain"));
    }

    @Test
    public void splitNativeCacheLockingAndAnUnreachablePool() throws Exception {
        // While locked, offer is ignored and the ad stays in its pool slot; clear also keeps a
        // locked queue, but release empties it regardless.
        SplitNativeCache.setLocked(true);
        SplitNativeCache.offer("inter");
        assertEquals(0, SplitNativeCache.size());
        assertNotNull(AarBridge.getNativeAd("inter"));
        SplitNativeCache.setLocked(false);
        SplitNativeCache.offer("inter");
        SplitNativeCache.setLocked(true);
        SplitNativeCache.clear();
        assertEquals(1, SplitNativeCache.size());
        SplitNativeCache.release();
        assertEquals(0, SplitNativeCache.size());

        // An empty slot alone keeps the cache on; only an unreachable pool turns it off.
        SplitNativeCache.offer("missing");
        assertEquals(0, SplitNativeCache.size());
        resetManager();
        SplitNativeCache.offer("inter");
        assertEquals(-1, SplitNativeCache.size());
    }

    @Test
    public void collapOverlayInsertsUnderTheInlineNativeAndHides() throws Exception {
        NativeAdView inline = showInline("inter");
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        CollapOverlay.show("Unknown text", 0, 0xFF000000, 0.25f, 0, 0.1f);
        assertEquals(children, content.getChildCount());

        CollapOverlay.show(CLOSE, 0, 0xFF000000, 0.25f, 0, 0.1f);
        assertEquals(children + 3, content.getChildCount());
        int index = content.indexOfChild(inline);
        View overlay = content.getChildAt(index - 1);
        assertEquals(Math.round(content.getHeight() * 0.25f), overlay.getLayoutParams().height);
        assertEquals(Math.round(content.getWidth() * 0.1f), content.getChildAt(index + 1).getLayoutParams().width);
        CollapOverlay.hide();
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void anEarlierPanelsDetachLeavesTheNewerOverlayAndBars() throws Exception {
        load("other", "native-image");
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        showInline("inter");
        CollapOverlay.show(CLOSE, 0, 0xFF000000, 0.25f, 0, 0.1f);
        manager.hideNativeAd("inter");
        showInline("other");
        CollapOverlay.show(CLOSE, 0, 0xFF000000, 0.25f, 0, 0.1f);
        shadowOf(Looper.getMainLooper()).idle();
        // The new panel, its overlay and both bars.
        assertEquals(children + 4, content.getChildCount());
    }

    @Test
    public void collapSlideInSlidesThePanelUpFromItsHeight() throws Exception {
        NativeAdView inline = showInline("inter");
        View panel = inline.getChildAt(0);
        // The pre-draw listener records the offset only once, on the first frame. Expected: it
        // starts at the panel's 200 height and reaches 0 once 400 ms, longer than the 300 ms
        // slide, have passed.
        CollapSlideIn.apply(CLOSE, 300);
        // Read the panel's offset on the first frame, right after the slide starts.
        float[] start = {-1f};
        panel.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (start[0] < 0) {
                start[0] = panel.getTranslationY();
            }
            return true;
        });
        idleFor(400);
        assertEquals(200f, start[0], 0f);
        assertEquals(0f, panel.getTranslationY(), 0f);
    }

    @Test
    public void collapStarRatingShowsBodyOrStars() throws Exception {
        NativeAdView inline = showInline("inter");
        List<View> bars = new ArrayList<>();
        collect(inline, RatingBar.class, bars);
        // The "inter" ad has a body, so the body shows and the rating bar is hidden; the "plain"
        // ad has none, so its 3.5 rating shows instead.
        CollapStarRating.apply(CLOSE, "inter");
        assertEquals(View.VISIBLE, inline.getBodyView().getVisibility());
        assertEquals(View.GONE, bars.get(0).getVisibility());

        manager.hideNativeAd("inter");
        load("plain", "native-no-body");
        NativeAdView plain = showInline("plain");
        bars.clear();
        collect(plain, RatingBar.class, bars);
        CollapStarRating.apply(CLOSE, "plain");
        assertEquals(View.GONE, plain.getBodyView().getVisibility());
        assertEquals(View.VISIBLE, bars.get(0).getVisibility());
        assertEquals(3.5f, ((RatingBar) bars.get(0)).getRating(), 0.01f);
    }

    @Test
    public void anOverflowingBodyDropsLinesUntilOneIsLeft() throws Exception {
        FrameLayout panel = new FrameLayout(activity);
        TextView body = new TextView(activity);
        // A 300-high body inside a 100-high panel cannot fit, so bind keeps lowering maxLines,
        // here from four lines of text, and it is expected to stop at one.
        panel.addView(body, new FrameLayout.LayoutParams(100, 300));
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(panel, new FrameLayout.LayoutParams(100, 100));
        CollapStarRating.bind(body, null, "Build your own kingdom,\nstone by stone,\nand defend it\nfrom the dragons.", null);
        // Text that never fits would be laid out for ever: the panel leaves the screen after 20 passes.
        int[] passes = {0};
        body.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (++passes[0] == 20) {
                content.post(() -> content.removeView(panel));
            }
        });
        idleFor(2000);
        assertEquals(1, body.getMaxLines());
    }

    @Test
    public void collapVideoFixUnmutesOnlyAVideoAd() throws Exception {
        load("video", "native-video");
        // The "inter" ad is an image ad, so no VideoController call is expected; only the video ad
        // gets mute(false).
        CollapVideoFix.apply("inter");
        assertTrue(ShadowLog.getLogsForTag("VideoController").isEmpty());
        CollapVideoFix.apply("video");
        assertEquals("mute(false)", ShadowLog.getLogsForTag("VideoController").get(0).msg);
    }

    @Test
    public void nativeMediaFitFitsImageMediaOnScreen() throws Exception {
        NativeAdView inline = showInline("inter");
        ImageView image = (ImageView) inline.getMediaView().getChildAt(0);
        // Image media starts centre-cropped; applyOnScreen switches the media on screen to
        // FIT_CENTER so the whole image shows.
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        NativeMediaFit.applyOnScreen();
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
    }

    @Test
    public void nativeAdViewsHideMissingSlotsAndDots() {
        // Views are created by hand with no inflated layout. setTexts with a blank advertiser is
        // expected to hide it (GONE), while a missing body or call-to-action stays INVISIBLE and
        // keeps its space.
        NativeAdViews views = new NativeAdViews();
        views.headline = new TextView(activity);
        views.body = new TextView(activity);
        views.cta = new Button(activity);
        views.icon = new ImageView(activity);
        views.advertiser = new TextView(activity);
        views.stars = new RatingBar(activity);
        views.metaRow = new FrameLayout(activity);
        views.metaDot = new TextView(activity);
        views.store = new TextView(activity);
        views.price = new TextView(activity);
        views.extraRow = new FrameLayout(activity);
        views.extraDot = new TextView(activity);

        views.setTexts("Title", "  ", null, null);
        assertEquals(View.GONE, views.advertiser.getVisibility());
        assertEquals(View.INVISIBLE, views.body.getVisibility());
        assertEquals(View.INVISIBLE, views.cta.getVisibility());
        // A zero rating hides the stars and the meta row. With one extra value empty the extra row
        // still shows, but its separator dot does not.
        views.setExtras(0.0, "Free", "");
        assertEquals(View.GONE, views.stars.getVisibility());
        assertEquals(View.GONE, views.metaRow.getVisibility());
        assertEquals(View.VISIBLE, views.extraRow.getVisibility());
        assertEquals(View.GONE, views.extraDot.getVisibility());

        // With collapseMissing a missing body becomes GONE; with both values present on each row
        // the dots show.
        views.collapseMissing = true;
        views.setTexts("Title", "Maker", null, "Go");
        views.setExtras(4.0, "Free", "Store");
        assertEquals(View.GONE, views.body.getVisibility());
        assertEquals(View.VISIBLE, views.metaDot.getVisibility());
        assertEquals(View.VISIBLE, views.extraDot.getVisibility());
        views.setIcon(false, null);
        assertEquals(View.GONE, views.icon.getVisibility());
        // With keepIconSlot a missing icon stays VISIBLE to hold its space instead of being
        // hidden.
        views.keepIconSlot = true;
        views.setIcon(false, null);
        assertEquals(View.VISIBLE, views.icon.getVisibility());
    }
}
