/*
 * Drives UnityAdBridge the way the game does, under Robolectric with a UnityPlayerActivity. initAd
 * receives ad unit ids, and then setAd, setAdBatch and releaseAd act by pool index and holder id.
 * The tests check the overlay views, their layout params and what the init callback receives. Ads
 * become ready through a load check thread, so tests poll with await, which keeps idling the main
 * looper. Every test ends with clearAll so the static overlay, pools and thread start empty in the
 * next test, and AdPool and AdWrapper are also used directly to check rent order and destroy.
 */
package com.alroto.adMyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UnityAdBridgeTest {
    /**
     * Bytes per holder record for setAdBatch: an 8-byte id plus seven 4-byte ints, 8 + 7 × 4 = 36.
     */
    private static final int RECORD = 36;
    private Activity activity;
    private final List<Boolean> results = new ArrayList<>();
    private final List<String> paid = new ArrayList<>();
    /**
     * Records what initAd reports, onResult into results and onPaid into paid, so tests can assert
     * both how many calls came and their JSON.
     */
    private final AdMyb.InitCallback callback = new AdMyb.InitCallback() {
        @Override
        public void onResult(boolean success) {
            results.add(success);
        }

        @Override
        public void onPaid(String paidEventJson) {
            paid.add(paidEventJson);
        }
    };

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void clear() {
        // clearAll resets the static state shared by every test, including the overlay and the
        // load check thread.
        UnityAdBridge.clearAll();
    }

    private void init(String... ids) {
        UnityAdBridge.initAd(activity, callback, ids);
        // Idling once runs the work that initAd posted to the main looper before the test asserts,
        // such as attaching the overlay that the first test checks.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run while the load check thread ticks, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled for up to five seconds, every 20 ms, idling the looper each
        // round so work posted from the check thread gets applied; the final assert gives a clear
        // message on timeout.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static NativeAdView adView(int index) {
        // Overlay children are read by position, and in these tests index 0 is the first holder's
        // view and index 1 the second.
        return (NativeAdView) GlobalOverlayManager.overlayView.getChildAt(index);
    }

    private static byte[] records(int... fields) {
        // Each record: holderId (long), state, seed, x, y, width, height, templateId.
        ByteBuffer buffer = ByteBuffer.allocate(fields.length / 8 * RECORD).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < fields.length; i += 8) {
            buffer.putLong(fields[i]);
            for (int j = 1; j < 8; j++) {
                buffer.putInt(fields[i + j]);
            }
        }
        return buffer.array();
    }

    @Test
    public void initAdAttachesOverlayCreatesPoolsAndStartsTheCheck() throws Exception {
        init("native-image", "native-video");
        // Exactly one true result is expected, so initAd reports its outcome once.
        assertEquals(List.of(true), results);
        assertTrue(GlobalOverlayManager.isReady());
        assertSame(activity.getWindow().getDecorView(), GlobalOverlayManager.overlayView.getParent());
        // One pool per id index; each preloads an ad that the periodic check finds ready.
        await(() -> UnityAdBridge.isReady(0, AdTemplateRegistry.Small_Square)
                && UnityAdBridge.isReady(1, AdTemplateRegistry.Small_Square));
        // Index 2 has no id passed to initAd, so it never becomes ready.
        assertFalse(UnityAdBridge.isReady(2, AdTemplateRegistry.Small_Square));
    }

    @Test
    public void setAdShowsTheAdAtTheRectangleAndReportsItsRevenue() throws Exception {
        init("native-image");
        // Read by the assertions below: index 0, holder 7, width 300, height 250, x 20 and y 50,
        // then the template. y becomes a bottom margin under START | BOTTOM gravity, so positions
        // count from the bottom-left of the screen.
        UnityAdBridge.setAd(0, 7L, 300, 250, 20, 50, AdTemplateRegistry.Small_Square, 0);
        await(() -> UnityAdBridge.isShowing(0, 7L));
        NativeAdView view = adView(0);
        await(() -> view.getVisibility() == View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(250, params.height);
        assertEquals(20, params.leftMargin);
        assertEquals(50, params.bottomMargin);
        assertEquals(Gravity.START | Gravity.BOTTOM, params.gravity);
        assertEquals("Castle Builder", ((TextView) view.findViewById(R.id.adLayout_headline)).getText().toString());
        assertEquals("Build your own kingdom, stone by stone.",
                ((TextView) view.findViewById(R.id.adLayout_body)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.adLayout_cta)).getText().toString());
        // Exactly one paid event, tagged with seed 0 and holder key 7; adValue is in micros,
        // 1500000 for a value of 1.5.
        assertEquals(1, paid.size());
        JSONObject event = new JSONObject(paid.get(0));
        assertEquals(0, event.getInt("adUnitSeed"));
        assertEquals(7L, event.getLong("holderKey"));
        assertEquals(1500000L, event.getLong("adValue"));
    }

    @Test
    public void setAdBatchShowsUpdatesAndReleasesHolders() throws Exception {
        init("native-image");
        // Two shown holders: holder 1 at (0, 0), 200 × 100, landscape; holder 2 at (0, 300), 200 ×
        // 200, medium square.
        UnityAdBridge.setAdBatch(records(
                1, 1, 0, 0, 0, 200, 100, AdTemplateRegistry.Small_Landscape,
                2, 1, 0, 0, 300, 200, 200, AdTemplateRegistry.Medium_Square), RECORD);
        await(() -> UnityAdBridge.isShowing(0, 1L) && UnityAdBridge.isShowing(0, 2L));

        // A buffer whose length is not a multiple of the record size changes nothing.
        byte[] release = records(1, 0, 0, 0, 0, 0, 0, 0);
        // RECORD + 1 bytes hold a valid release record plus one stray byte; the whole batch is
        // refused, so holder 1 stays shown.
        byte[] odd = new byte[RECORD + 1];
        System.arraycopy(release, 0, odd, 0, RECORD);
        UnityAdBridge.setAdBatch(odd, RECORD);
        assertTrue(UnityAdBridge.isShowing(0, 1L));

        // State 0 releases holder 1, and holder 2 is moved to (10, 20) at 150 × 120. The asserts
        // follow without idling, so a batch sent on this thread is applied before setAdBatch
        // returns.
        UnityAdBridge.setAdBatch(records(
                1, 0, 0, 0, 0, 0, 0, 0,
                2, 1, 0, 10, 20, 150, 120, AdTemplateRegistry.Medium_Square), RECORD);
        assertFalse(UnityAdBridge.isShowing(0, 1L));
        assertEquals(View.GONE, adView(0).getVisibility());
        // Holder 2 keeps its view at index 1, updated in place rather than given a new one.
        FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) adView(1).getLayoutParams();
        assertEquals(150, moved.width);
        assertEquals(20, moved.bottomMargin);
        assertEquals(View.VISIBLE, adView(1).getVisibility());
    }

    @Test
    public void releaseAdHidesTheHolderAndFreesItsWrapper() throws Exception {
        init("native-image");
        UnityAdBridge.setAd(0, 9L, 300, 250, 0, 0, AdTemplateRegistry.Small_Square, 0);
        await(() -> adView(0) != null && adView(0).getVisibility() == View.VISIBLE);
        // While holder 9 shows the pool's only ad, no ad is ready for that template.
        assertFalse(UnityAdBridge.isReady(0, AdTemplateRegistry.Small_Square));

        // releaseAd takes the pool index as text, here "0".
        UnityAdBridge.releaseAd("0", 9L);
        idle();
        assertEquals(View.GONE, adView(0).getVisibility());
        assertFalse(UnityAdBridge.isShowing(0, 9L));
        // After the release the pool reports a ready ad again, so releasing frees the wrapper
        // without throwing away its ad.
        assertTrue(UnityAdBridge.isReady(0, AdTemplateRegistry.Small_Square));
    }

    @Test
    public void registeredJsonTemplateIsUsedBySetAd() throws Exception {
        init("native-image");
        // Template 100 places the headline from 0.1 to 0.5w with its bottom at 0.2, the media
        // between 0.2 and 0.8, and the CTA from 0.8 down, each colour given as six hex digits.
        UnityAdBridge.registerTemplate(100, "[{\"id\":\"adLayout_headline\",\"left_anchor\":\"0.1\","
                + "\"right_anchor\":\"0.5w\",\"bottom_anchor\":\"0.2\",\"textColor\":\"112233\"},"
                + "{\"id\":\"adLayout_media\",\"top_anchor\":\"0.2\",\"bottom_anchor\":\"0.8\"},"
                + "{\"id\":\"adLayout_cta\",\"top_anchor\":\"0.8\",\"background\":\"1A73E8\"}]");
        // Text that is not JSON must not register: getTemplateJson(101) is asserted null at the
        // end.
        UnityAdBridge.registerTemplate(101, "not json");
        UnityAdBridge.setAd(0, 3L, 400, 200, 0, 0, 100, 0);
        await(() -> UnityAdBridge.isShowing(0, 3L));
        NativeAdView view = adView(0);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 200);

        TextView headline = view.findViewById(R.id.adLayout_headline);
        assertEquals("Castle Builder", headline.getText().toString());
        // A six-digit colour gets full alpha, so 112233 becomes 0xFF112233.
        assertEquals(0xFF112233, headline.getCurrentTextColor());
        // In a 400 × 200 view, left is 0.1 × 400 = 40 and right 0.5 × 400 = 200; the vertical
        // anchors use the height, so bottom is 0.2 × 200 = 40 and the media runs from 40 to 0.8 ×
        // 200 = 160.
        assertEquals(40, headline.getLeft());
        assertEquals(200, headline.getRight());
        assertEquals(40, headline.getBottom());
        MediaView media = view.findViewById(R.id.adLayout_media);
        assertEquals(40, media.getTop());
        assertEquals(160, media.getBottom());
        assertEquals(1, media.getChildCount());
        TextView cta = view.findViewById(R.id.adLayout_cta);
        assertEquals(0xFF1A73E8, ((ColorDrawable) cta.getBackground()).getColor());
        // The CTA is expected centred even though the template gives no gravity for it.
        assertEquals(Gravity.CENTER, cta.getGravity() & Gravity.CENTER);
        assertNull(AdTemplateRegistry.getTemplateJson(101));
    }

    @Test
    public void clearAllStopsTheCheckAndDropsPoolsAndOverlay() throws Exception {
        init("native-image");
        await(() -> UnityAdBridge.isReady(0, 0));
        // The check thread sits in a private static field, read by reflection so the test can join
        // it.
        Field field = UnityAdBridge.class.getDeclaredField("loadCheckThread");
        field.setAccessible(true);
        Thread check = (Thread) field.get(null);

        UnityAdBridge.clearAll();
        check.join(2000);
        assertFalse(check.isAlive());
        assertNull(GlobalOverlayManager.overlayView);
        assertFalse(UnityAdBridge.isReady(0, 0));
        // Only the activity's own content child remains in the decor view once the overlay is
        // removed.
        assertEquals(1, ((FrameLayout) activity.getWindow().getDecorView()).getChildCount());
    }

    @Test
    public void aWrapperDestroyedBeforeItsAdArrivesKeepsNoAd() throws Exception {
        init("native-image");
        // A wrapper built directly is destroyed before the looper runs, so the ad that then
        // arrives is not kept, and a message starting "destroyed" is logged under tag NativeAd.
        AdWrapper wrapper = new AdWrapper(activity, 0);
        wrapper.destroy();
        idle();
        assertFalse(wrapper.isLoaded());
        assertTrue(ShadowLog.getLogsForTag("NativeAd").stream().anyMatch(item -> item.msg.startsWith("destroyed")));
    }

    @Test
    public void unknownAdUnitNeverShows() throws Exception {
        init("unknown-unit");
        UnityAdBridge.setAd(0, 5L, 300, 250, 0, 0, AdTemplateRegistry.Small_Square, 0);
        // With no positive condition to await, the looper is run for about half a second, 25 × 20
        // ms, before checking that nothing showed.
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(UnityAdBridge.isShowing(0, 5L));
        assertFalse(UnityAdBridge.isReady(0, AdTemplateRegistry.Small_Square));
        // A view still exists for the holder but stays GONE, and no paid event is reported.
        assertEquals(View.GONE, adView(0).getVisibility());
        assertTrue(paid.isEmpty());
    }

    @Test
    public void poolPrefersAFreeWrapperOfTheSameTemplateThenAnUnusedOne() throws Exception {
        init("native-image");
        // The pool starts with room for two wrappers, which is why the third rent below has to
        // grow it.
        AdPool pool = new AdPool(activity, 0, 2);
        AdWrapper square = pool.rent(1L, new RectData(0, 0, 10, 10), AdTemplateRegistry.Small_Square);
        pool.release(1L);
        // The released wrapper keeps its template; a request for another template takes the
        // unused one, and the same template gets the released wrapper back.
        AdWrapper landscape = pool.rent(2L, new RectData(0, 0, 10, 10), AdTemplateRegistry.Small_Landscape);
        assertTrue(landscape != square);
        assertEquals(AdTemplateRegistry.Small_Landscape, landscape.getTemplateId());
        assertSame(square, pool.rent(3L, new RectData(0, 0, 10, 10), AdTemplateRegistry.Small_Square));
        // No free wrapper left: the pool grows.
        AdWrapper grown = pool.rent(4L, new RectData(0, 0, 10, 10), AdTemplateRegistry.Small_Square);
        assertTrue(grown != square && grown != landscape);
        // A holder that already has a wrapper keeps it, whatever template it asks for.
        assertSame(grown, pool.set(4L, new RectData(5, 5, 20, 20), AdTemplateRegistry.Bait));
    }
}
