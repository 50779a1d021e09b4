package com.b100.ads.ext;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Native Ad của MAX (AppLovin).
 *
 * Quản lý vòng đời (load / pool / hết hạn / huỷ) và binding view của MẠNG MAX.
 * <ul>
 *   <li>{@link NativeFakeInterActivity} / {@link NativeSplitScreenActivity} dùng chung -> lấy ad qua {@link NativeAdSources}.</li>
 *   <li>{@link #bind}: gắn asset MAX vào cây view có sẵn qua {@link NativeAdViews}.</li>
 *   <li>Dạng view riêng ({@link #showFixed} / {@link #showCollap}): build bố cục từ json, render rồi add vào content.</li>
 * </ul>
 */
public final class MaxNativeAds implements NativeAdSource {

    /** Kích thước LayoutParams. */
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    public static final String SOURCE = "max";

    // ==================== Singleton + đăng ký ====================

    private static final MaxNativeAds INSTANCE = new MaxNativeAds();

    private MaxNativeAds() {}

    /** Lưu cầu Unity + đăng ký với {@link NativeAdSources}. */
    public static void configure(String gameObject, String method) {
        // The Unity target is stored before registering, so events sent after registration have a
        // destination.
        unityGameObject = gameObject;
        unityMethod = method;
        NativeAdSources.register(SOURCE, INSTANCE);
    }

    // ==================== State ====================

    private static volatile String unityGameObject;
    private static volatile String unityMethod;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ConcurrentHashMap<String, Entry> POOL = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, MaxNativeAdLoader> LOADING = new ConcurrentHashMap<>();
    /** View native dạng view đang show theo key. Giữ {@link InlineView} để gỡ đúng lúc. */
    private static final HashMap<String, InlineView> INLINE = new HashMap<>();

    /** Một ad dạng view trên màn hình: host (MaxNativeAdView) + bitmap nền blur + timer nút đóng. */
    private static final class InlineView {
        View host;
        Bitmap background;
        CountDownTimer timer;
        /** true nếu là collap (có CollapOverlay cần hide riêng). */
        boolean collap;
    }

    // ==================== Load & Pool ====================

    /** Tải 1 native ad cho {@code key} rồi đưa vào pool. Chạy trên UI thread. */
    public static void load(final String key, final String adUnitId) {
        // startLoad always runs on the main looper, where the loader is created and LOADING is
        // updated.
        MAIN.post(new Runnable() {
            @Override
            public void run() { startLoad(key, adUnitId); }
        });
    }

    /** Có ad còn dùng được cho {@code key} không (chưa hết hạn). */
    public static boolean isLoaded(String key) {
        // ConcurrentHashMap rejects null keys, hence the null guard before every lookup.
        Entry e = key == null ? null : POOL.get(key);
        return e != null && !e.expired;
    }

    /** Khoá nội dung của ad trong slot: "title\nbody"; rỗng nếu không có ad. */
    public static String contentKey(String key) {
        Entry e = key == null ? null : POOL.get(key);
        return e == null ? "" : e.contentKey;
    }

    /** Huỷ và loại native ad của {@code key} khỏi pool để lần load sau làm mới. */
    public static void discard(final String key) {
        // Posted to the main looper, so the discard runs after any load posted earlier from the
        // same thread.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Entry e = key == null ? null : POOL.remove(key);
                if (e != null) {
                    AarBridge.log("[MAX] huy ad cu: " + key);
                    destroy(e);
                }
            }
        });
    }

    // Tuỳ biến chủ đề/bố cục — forward xuống 2 Activity dùng chung.
    public static void setDarkTheme(boolean dark) { NativeFakeInterActivity.setDarkTheme(dark); }
    public static void setSplitLayoutB(boolean layoutB) { NativeSplitScreenActivity.setSplitLayoutB(layoutB); }

    /** Mở fake inter với ad của {@code key} trong pool. */
    public static void showFakeInter(String key, String placement, int style, boolean musical, boolean startFromOriginal,
            int deZoomDurationMs, boolean useBlurBackground, String backgroundColor, String stroke, boolean darkTheme) {
        // Registered again on every show, so the shared activity can resolve SOURCE even if
        // configure was not called first.
        NativeAdSources.register(SOURCE, INSTANCE);
        Entry e = key == null ? null : POOL.get(key);
        // The placement is stored on the entry so later click, revenue and expiry events carry it.
        if (e != null) e.placement = placement;
        NativeFakeInterActivity.showFrom(SOURCE, key, placement,
                style, musical, startFromOriginal, deZoomDurationMs, useBlurBackground, backgroundColor, stroke, darkTheme);
    }

    /** Mở split-screen với nhiều ad trong pool; {@code keys} cách nhau bởi dấu xuống dòng. */
    public static void showSplit(String keys, String placement, int style, boolean musical, boolean startFromOriginal,
            int deZoomDurationMs, boolean useBlurBackground, boolean fullPage, int secondPage, int gravity,
            String backgroundColor, String stroke, boolean darkTheme) {
        NativeAdSources.register(SOURCE, INSTANCE);
        // Example: "a\nb" becomes ["a", "b"]. Null or "" gives an empty array, and "a\n\nb"
        // includes an empty key that has no pool entry.
        String[] keyList = (keys != null && !keys.isEmpty()) ? keys.split("\n") : new String[0];
        for (String k : keyList) {
            Entry e = POOL.get(k);
            if (e != null) e.placement = placement;
        }
        NativeSplitScreenActivity.showFrom(SOURCE, keyList, placement,
                style, musical, startFromOriginal, deZoomDurationMs, useBlurBackground, fullPage, secondPage, gravity,
                backgroundColor, stroke, darkTheme);
    }

    /** Show native {@code key} dạng view riêng, bố cục build từ json {@code layout}, add vào content. */
    public static void showFixed(String key, String placement, String layout) {
        showView(key, placement, layout, false, Gravity.TOP | Gravity.END, null);
    }

    /** Như {@link #showFixed} nhưng AdChoices ở góc trên-đầu và chạy các hiệu ứng collap sau khi show. */
    public static void showCollap(String key, String placement, String layout,
                                  final String marker, final int slideMs,
                                  final boolean overlay, final int overlayColorTop, final int overlayColorBottom,
                                  final float overlayHeightRatio, final int overlayFadeMs,
                                  final float insetXRatio,
                                  final float adChoicesXRatio, final float adChoicesYRatio,
                                  final int bodyGravity) {
        // Each collap effect has its own try, so one failing effect is logged and the later ones
        // still run. The order is slide, overlay, AdChoices shift, body gravity, hide icon.
        showView(key, placement, layout, true, Gravity.TOP | Gravity.START, new Runnable() {
            @Override
            public void run() {
                try {
                    // A slideMs of 0 or less skips the slide-in animation.
                    if (slideMs > 0) CollapSlideIn.apply(marker, slideMs);
                } catch (Throwable t) {
                    AarBridge.error("[MAX] collap truot len loi", t);
                }
                try {
                    if (overlay) {
                        CollapOverlay.show(marker, overlayColorTop, overlayColorBottom, overlayHeightRatio,
                                overlayFadeMs, insetXRatio);
                    }
                } catch (Throwable t) {
                    AarBridge.error("[MAX] collap lop phu loi", t);
                }
                try {
                    CollapAdChoicesShift.apply(marker, adChoicesXRatio, adChoicesYRatio);
                } catch (Throwable t) {
                    AarBridge.error("[MAX] collap AdChoices loi", t);
                }
                try {
                    // A negative bodyGravity means keep the layout's own gravity.
                    if (bodyGravity >= 0) CollapBodyGravity.apply(marker, bodyGravity);
                } catch (Throwable t) {
                    AarBridge.error("[MAX] collap body gravity loi", t);
                }
                try {
                    CollapHideIcon.apply(marker);
                } catch (Throwable t) {
                    AarBridge.error("[MAX] collap icon nut thu gon loi", t);
                }
            }
        });
    }

    /** Gỡ ad dạng view của {@code key}. */
    public static void hideView(String key) {
        try {
            if (removeView(key)) AarBridge.log("[MAX] go native dang view: " + key);
        } catch (Throwable t) {
            AarBridge.error("[MAX] go native dang view loi: " + key, t);
        }
    }

    /**
     * Gắn ad của {@code key} vào cây view có sẵn ({@link NativeAdViews}). Trả về MaxNativeAdView, hoặc null nếu
     * không có ad dùng được hoặc render thất bại.
     */
    @Override
    public View bind(Activity act, String key, NativeAdViews v, Runnable onInteract) {
        Entry e = key == null ? null : POOL.get(key);
        if (e == null || e.expired) return null;
        try {
            MaxNativeAd maxNative = e.ad.getNativeAd();
            // Also rejects ads the SDK itself reports as expired before the expiry callback
            // arrives. The media slot must be a ViewGroup to hold the containers.
            if (maxNative == null || maxNative.isExpired() || !(v.media instanceof ViewGroup)) return null;
            // Releases the previous MaxNativeAdView and pulls the SDK media and options views out
            // of their old parents before they are rendered again.
            releaseView(e);  // trả view cũ trước khi gắn lại
            // Trong vùng media: 1 container cho media MAX + 1 container cho AdChoices.
            ViewGroup mediaDrop = (ViewGroup) v.media;
            FrameLayout media = new FrameLayout(act);
            media.setId(View.generateViewId());
            mediaDrop.addView(media, new FrameLayout.LayoutParams(MATCH, MATCH));
            FrameLayout adChoices = new FrameLayout(act);
            adChoices.setId(View.generateViewId());
            // NO_GRAVITY from the caller falls back to the top-end corner.
            int pos = v.adChoicesGravity != Gravity.NO_GRAVITY ? v.adChoicesGravity : (Gravity.TOP | Gravity.END);
            FrameLayout.LayoutParams ccLp = new FrameLayout.LayoutParams(WRAP, WRAP, pos);
            ccLp.setMargins(v.adChoicesMargin, v.adChoicesMargin, v.adChoicesMargin, v.adChoicesMargin);
            mediaDrop.addView(adChoices, ccLp);
            MaxNativeAdViewBinder.Builder b = new MaxNativeAdViewBinder.Builder(v.root)
                    .setTitleTextViewId(id(v.headline)).setBodyTextViewId(id(v.body))
                    .setIconImageViewId(id(v.icon)).setCallToActionButtonId(id(v.cta))
                    .setMediaContentViewGroupId(media.getId())
                    .setOptionsContentViewGroupId(adChoices.getId());
            if (v.advertiser != null) b.setAdvertiserTextViewId(id(v.advertiser));
            v.root.setLayoutParams(new FrameLayout.LayoutParams(MATCH, MATCH));
            MaxNativeAdView ad = new MaxNativeAdView(b.build(), act);
            e.view = ad;
            e.onClick = onInteract;
            // When render fails, the click callback is cleared and the half-built view released,
            // so a failed bind leaves the entry as it was.
            if (!e.loader.render(ad, e.ad)) {
                AarBridge.warn("[MAX] render native that bai: " + key);
                e.onClick = null;
                releaseView(e);
                return null;
            }
            NativeMediaFit.apply(media, NativeMediaFit.isImage(maxNative.getMediaView(), maxNative.getMainImage() != null));
            v.setTexts(maxNative.getTitle(), maxNative.getAdvertiser(), maxNative.getBody(),
                    maxNative.getCallToAction());
            // Xoá phần phụ để không giữ nội dung của ad trước.
            v.setExtras(null, null, null);
            // With no icon the icon slot is hidden. Other assets use the texts set above.
            if (maxNative.getIcon() == null) v.setIcon(false, null);
            return ad;
        } catch (Throwable t) {
            AarBridge.error("[MAX] gan ad vao bo cuc loi: " + key, t);
            e.onClick = null;
            releaseView(e);
            return null;
        }
    }

    /** Gỡ view của ad, giữ ad trong pool; huỷ luôn nếu ad đã hết hạn. */
    @Override
    public void unbind(String key) {
        Entry e = key == null ? null : POOL.get(key);
        if (e == null) return;
        try {
            e.onClick = null;
            releaseView(e);
            // Conditional remove, so that an entry stored again under the same key after expiry is
            // not destroyed by mistake.
            if (e.expired && POOL.remove(key, e)) destroy(e);
        } catch (Throwable t) {
            AarBridge.error("[MAX] go view loi: " + key, t);
        }
    }

    /** Có ad chưa hết hạn cho {@code key}. */
    @Override
    public boolean hasAd(String key) { return isLoaded(key); }

    /** id view (bắt buộc cho MaxNativeAdViewBinder), tự sinh id nếu chưa có. */
    private static int id(View v) {
        // The binder links assets by id, so views without one get a generated id. A null headline,
        // body, icon or cta throws here, and bind's catch turns that into a null return.
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        return v.getId();
    }

    // ==================== Luồng load ====================

    private static void startLoad(final String key, final String adUnitId) {
        try {
            Activity act = AarBridge.getUnityActivity();
            // Without an activity no loader is created and OnAdLoadFailed is sent right away.
            if (act == null) { sendLoadFailed(key, adUnitId, "khong co Unity activity"); return; }
            final MaxNativeAdLoader loader = new MaxNativeAdLoader(adUnitId, act);
            // The new loader becomes current before the old one is destroyed. If the old one still
            // reports a result, its listener sees a different loader in LOADING and destroys the
            // ad instead of storing it.
            MaxNativeAdLoader old = LOADING.put(key, loader);
            if (old != null) destroyLoader(old, null);   // load đè -> tắt load cũ.
            loader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                    // Loader đã bị thay bởi lần load mới -> không lưu, huỷ luôn.
                    if (LOADING.get(key) != loader) { destroyLoader(loader, ad); return; }
                    // Only reached when this loader is still the current one for the key, so
                    // removing by key cannot drop a newer load that replaced it.
                    LOADING.remove(key);
                    store(key, adUnitId, loader, ad);
                }
                @Override
                public void onNativeAdLoadFailed(String s, MaxError err) {
                    // Conditional remove: a failure from a loader that a newer load already
                    // replaced is ignored. That loader was destroyed when it was replaced, and the
                    // caller sees no OnAdLoadFailed for it.
                    if (LOADING.remove(key, loader)) {
                        destroyLoader(loader, null);
                        // A null error is reported as an empty error string.
                        sendLoadFailed(key, adUnitId, err == null ? "" : err.getCode() + " " + err.getMessage());
                    }
                }
                @Override
                public void onNativeAdClicked(MaxAd ad) {
                    Entry e = POOL.get(key);
                    // OnAdClicked is still sent when the pool entry is gone, with placement null,
                    // which becomes "Unknown".
                    send("OnAdClicked", key, adUnitId, e != null ? e.placement : null, null);
                    if (e != null && e.onClick != null) e.onClick.run();
                }
                @Override
                public void onNativeAdExpired(MaxAd ad) {
                    handleExpired(key);
                }
            });
            loader.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) { sendRevenue(key, ad); }
            });
            loader.loadAd();
        } catch (Throwable t) {
            LOADING.remove(key);
            AarBridge.error("[MAX] goi load native loi: " + key, t);
            sendLoadFailed(key, adUnitId, String.valueOf(t));
        }
    }

    private static void store(String key, String adUnitId, MaxNativeAdLoader loader, MaxAd ad) {
        try {
            MaxNativeAd maxNative = ad == null ? null : ad.getNativeAd();
            if (maxNative == null) {
                // A loaded ad without native data is destroyed with its loader and reported as a
                // load failure, never pooled.
                destroyLoader(loader, ad);
                sendLoadFailed(key, adUnitId, "ad khong co du lieu native");
                return;
            }
            Entry entry = new Entry(loader, ad, adUnitId);
            entry.contentKey = contentKeyOf(maxNative);
            // A second successful load for a key overwrites the pool slot. The previous ad is
            // destroyed, including any view still bound to it.
            Entry old = POOL.put(key, entry);
            if (old != null) {
                AarBridge.warn("[MAX] load de len ad dang giu: " + key);
                destroy(old);
            }
            send("OnAdLoaded", key, adUnitId, null, null);
        } catch (Throwable t) {
            AarBridge.error("[MAX] luu ad loi: " + key, t);
            sendLoadFailed(key, adUnitId, String.valueOf(t));
        }
    }

    private static void handleExpired(String key) {
        Entry e = POOL.get(key);
        // The expired flag makes this idempotent, so a repeated expiry callback sends OnAdExpired
        // only once.
        if (e == null || e.expired) return;
        e.expired = true;
        AarBridge.log("[MAX] native het han: " + key);
        // An expired ad that is still bound stays in the pool, marked expired. unbind or
        // removeView destroys it later, when its view is released.
        if (e.view == null) {
            POOL.remove(key, e);
            destroy(e);    // không gắn view -> huỷ luôn.
        }
        send("OnAdExpired", key, e.adUnitId, e.placement, null);
    }

    /** Khoá nội dung một ad MAX = "title\nbody" đã trim; rỗng nếu cả hai trống. */
    private static String contentKeyOf(MaxNativeAd a) {
        String title = a.getTitle() == null ? "" : a.getTitle().trim();
        String body = a.getBody() == null ? "" : a.getBody().trim();
        // Example: title " Sale " with body null gives "Sale\n". If both are null or blank the
        // result is "".
        return (title.isEmpty() && body.isEmpty()) ? "" : title + "\n" + body;
    }

    // ==================== Huỷ & Helpers ====================

    private static void destroy(Entry entry) {
        entry.onClick = null;
        releaseView(entry);
        destroyLoader(entry.loader, entry.ad);
    }

    private static void destroyLoader(MaxNativeAdLoader loader, MaxAd ad) {
        try {
            // With a null ad only the loader is destroyed. Failures are logged and never thrown.
            if (ad != null) loader.destroy(ad);
            loader.destroy();
        } catch (Throwable t) {
            AarBridge.error("[MAX] huy loader loi", t);
        }
    }

    /** Recycle MaxNativeAdView rồi gỡ mediaView/optionsView của ad khỏi view cha. */
    private static void releaseView(Entry entry) {
        MaxNativeAdView view = entry.view;
        entry.view = null;
        if (view != null) {
            try {
                view.recycle();
            } catch (Throwable t) {
                AarBridge.error("[MAX] recycle view loi", t);
            }
        }
        // The ad of a stored entry is never null, because store only builds an Entry after
        // getNativeAd returned non-null. Detaching mediaView and optionsView lets the next bind
        // add them to a new container; an Android view with a parent cannot be added elsewhere.
        MaxNativeAd maxNative = entry.ad.getNativeAd();
        if (maxNative != null) {
            detach(maxNative.getMediaView());
            detach(maxNative.getOptionsView());
        }
    }

    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    // ==================== Hiển thị dạng view riêng (build từ json) ====================

    private static void showView(final String key, String placement, String layout, boolean collap,
                                 int gravity, final Runnable afterRender) {
        final Entry entry = key == null ? null : POOL.get(key);
        try {
            // Showing the same key again replaces the current inline view instead of stacking a
            // second one.
            removeView(key);
            Activity act = AarBridge.getUnityActivity();
            MaxNativeAd ad = entry == null ? null : entry.ad.getNativeAd();
            // The entry was read before removeView. If that removal unbound an expired ad, it was
            // destroyed there, and the expired check here stops any use of it.
            if (act == null || entry == null || entry.expired || ad == null || ad.isExpired()) {
                AarBridge.warn("[MAX] khong co ad de show dang view: " + key);
                sendDisplayFailed(key, entry, placement);
                return;
            }
            // Gắn vào content của Activity để hiển thị đè game.
            View content = act.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) {
                AarBridge.warn("[MAX] content view khong phai ViewGroup: " + key);
                sendDisplayFailed(key, entry, placement);
                return;
            }
            ViewGroup host = (ViewGroup) content;
            JsonNativeLayout.Built built = JsonNativeLayout.build(act, layout);
            // The previous binder view is released before a new binder claims the ad's media and
            // options views.
            releaseView(entry);      // trả view cũ trước khi tạo binder mới.
            entry.placement = placement;
            // Clicks on inline views still send OnAdClicked from the loader listener, but no extra
            // callback runs.
            entry.onClick = null;    // dạng view riêng không cần báo click.
            // Nhãn "Ad" mặc định nếu bố cục để trống.
            View badge = built.asset("ad_badge");
            if (badge instanceof TextView && (((TextView) badge).getText() == null || ((TextView) badge).getText().length() == 0)) {
                ((TextView) badge).setText("Ad");
            }
            // Lớp phủ toàn bố cục chứa container AdChoices theo gravity.
            FrameLayout optionsLayer = new FrameLayout(act);
            FrameLayout adChoices = new FrameLayout(act);
            int optionsId = View.generateViewId();
            adChoices.setId(optionsId);
            FrameLayout.LayoutParams agp = new FrameLayout.LayoutParams(WRAP, WRAP, gravity);
            optionsLayer.addView(adChoices, agp);
            built.root.addView(optionsLayer, new FrameLayout.LayoutParams(MATCH, MATCH));
            MaxNativeAdViewBinder.Builder b = new MaxNativeAdViewBinder.Builder(built.root)
                    .setOptionsContentViewGroupId(optionsId);
            // Ánh xạ các asset chuẩn; asset nào thiếu hoặc sai kiểu thì bỏ qua.
            View headline = built.asset("ad_headline"), body = built.asset("ad_body");
            View advertiser = built.asset("ad_advertiser"), icon = built.asset("ad_icon");
            View cta = built.asset("ad_call_to_action"), media = built.asset("ad_media");
            if (headline instanceof TextView) b.setTitleTextViewId(headline.getId());
            if (body instanceof TextView) b.setBodyTextViewId(body.getId());
            if (advertiser instanceof TextView) b.setAdvertiserTextViewId(advertiser.getId());
            if (icon instanceof ImageView) b.setIconImageViewId(icon.getId());
            if (cta != null) b.setCallToActionButtonId(cta.getId());
            if (media instanceof ViewGroup) b.setMediaContentViewGroupId(media.getId());
            // MaxNativeAdView nhận LayoutParams gốc của bố cục; bố cục lấp đầy MaxNativeAdView.
            ViewGroup.LayoutParams templateLp = built.root.getLayoutParams();
            built.root.setLayoutParams(new FrameLayout.LayoutParams(MATCH, MATCH));
            MaxNativeAdView adView = new MaxNativeAdView(b.build(), act);
            adView.setLayoutParams(templateLp != null ? templateLp : new FrameLayout.LayoutParams(MATCH, MATCH));
            entry.view = adView;
            // INLINE has no record yet at this point, so the view is released directly instead of
            // through removeView.
            if (!entry.loader.render(adView, entry.ad)) {
                AarBridge.warn("[MAX] render native dang view that bai: " + key);
                releaseView(entry);
                sendDisplayFailed(key, entry, placement);
                return;
            }
            applyAssetRules(built, ad);
            if (collap) {
                CollapStarRating.bind(built.asset("ad_body"), CollapStarRating.findRatingBar(built.root),
                        ad.getBody(), ad.getStarRating());
                CollapAssetBackground.bind(built.asset("ad_media"),
                        NativeMediaFit.isImage(ad.getMediaView(), ad.getMainImage() != null), built.asset("ad_icon"));
            } else {
                NativeMediaFit.apply(built.asset("ad_media"), NativeMediaFit.isImage(ad.getMediaView(), ad.getMainImage() != null));
            }
            InlineView iv = new InlineView();
            iv.host = adView;
            iv.collap = collap;
            // Registered before the close button and addView, so the catch path's removeView can
            // undo a half-finished show.
            INLINE.put(key, iv);
            iv.timer = JsonNativeLayout.setupCloseButton(built, new View.OnClickListener() {
                @Override
                public void onClick(View v) { closeView(key); }
            });

            host.addView(adView);
            JsonNativeLayout.registerAssets(adView, built.assets);
            // Nền blur lấy từ ảnh của ad.
            if (built.rootNode.props.useBlurBackground)
                iv.background = JsonNativeLayout.applyBlurBackground(act, built.root, blurSource(ad), built.rootNode.props.backgroundColor);
            // Collap effects run only after the ad view has been added to content and its assets
            // registered.
            if (afterRender != null) afterRender.run();  // hiệu ứng collap
            AarBridge.log("[MAX] show native dang view: " + key + " (" + placement + ")" + (collap ? " collap" : ""));
        } catch (Throwable t) {
            AarBridge.error("[MAX] show native dang view loi: " + key, t);
            // When INLINE already holds the key, removeView releases the entry through unbind.
            // Otherwise only the binder view needs releasing.
            try { if (!removeView(key) && entry != null) releaseView(entry); } catch (Throwable ignored) {}
            sendDisplayFailed(key, entry, placement);
        }
    }

    /** Đặt chữ và ẩn/hiện asset theo nội dung ad. */
    private static void applyAssetRules(JsonNativeLayout.Built built, MaxNativeAd ad) {
        View headline = built.asset("ad_headline");
        if (headline instanceof TextView) ((TextView) headline).setText(ad.getTitle());
        View body = built.asset("ad_body");
        if (body instanceof TextView) {
            // A null body or CTA hides that asset, and a non-null one makes it visible again. This
            // matters when the layout is reused.
            if (ad.getBody() == null) body.setVisibility(View.GONE);
            else { ((TextView) body).setText(ad.getBody()); body.setVisibility(View.VISIBLE); }
        }
        View cta = built.asset("ad_call_to_action");
        if (cta instanceof TextView) {
            if (ad.getCallToAction() == null) cta.setVisibility(View.GONE);
            else { ((TextView) cta).setText(ad.getCallToAction()); cta.setVisibility(View.VISIBLE); }
        }
        View icon = built.asset("ad_icon");
        // The icon's visibility follows the ad whatever the view type is.
        if (icon != null) icon.setVisibility(ad.getIcon() == null ? View.GONE : View.VISIBLE);
        View advertiser = built.asset("ad_advertiser");
        if (advertiser instanceof TextView) ((TextView) advertiser).setText(ad.getAdvertiser());
    }

    /** Nguồn blur: ảnh chính, không có thì icon; null nếu cả hai thiếu. */
    private static Drawable blurSource(MaxNativeAd ad) {
        MaxNativeAd.MaxNativeAdImage main = ad.getMainImage();
        // A main image whose drawable is null falls back to the icon.
        if (main != null) { Drawable d = main.getDrawable(); if (d != null) return d; }
        MaxNativeAd.MaxNativeAdImage icon = ad.getIcon();
        return icon == null ? null : icon.getDrawable();
    }

    /** Người chơi bấm nút đóng dạng view. */
    private static void closeView(String key) {
        try {
            Entry e = POOL.get(key);
            String p = e == null ? null : e.placement, u = e == null ? null : e.adUnitId;
            // OnAdDismissed is sent only when a view was actually removed, so a second tap on
            // close sends nothing.
            if (removeView(key)) { AarBridge.log("[MAX] nguoi choi dong native dang view: " + key);
                send("OnAdDismissed", key, u, p, null); }
        } catch (Throwable t) {
            AarBridge.error("[MAX] dong native dang view loi: " + key, t);
        }
    }

    /** Gỡ native dạng view của {@code key}. Trả true nếu có. */
    private static boolean removeView(String key) {
        InlineView iv = key == null ? null : INLINE.remove(key);
        if (iv == null) return false;
        if (iv.timer != null) iv.timer.cancel();
        // Only collap views own an overlay; fixed views skip the hide.
        if (iv.collap) CollapOverlay.hide();
        // Unbind first, so the ad leaves its binder and is destroyed if it expired while on
        // screen. The host is detached from content afterwards.
        INSTANCE.unbind(key); // gỡ view, ad vẫn ở pool (huỷ nếu đã hết hạn).
        detach(iv.host);     // gỡ khỏi content.
        JsonNativeLayout.recycle(iv.background);   // giải phóng bitmap nền blur.
        return true;
    }

    // ==================== Sự kiện -> Unity ====================

    private static void sendDisplayFailed(String key, Entry entry, String placement) {
        send("OnAdDisplayFailed", key, entry == null ? null : entry.adUnitId, placement, null);
    }

    private static void sendLoadFailed(String key, String adUnitId, String error) {
        send("OnAdLoadFailed", key, adUnitId, null, error);
    }

    private static void sendRevenue(String key, MaxAd ad) {
        if (ad == null) return;
        try {
            Entry e = POOL.get(key);
            JSONObject d = baseData(key, ad.getAdUnitId(), e == null ? null : e.placement);
            d.put("Revenue", ad.getRevenue());
            d.put("NetworkName", ad.getNetworkName());
            // If the ad has no format, the label is "NATIVE".
            d.put("AdFormat", ad.getFormat() == null ? "NATIVE" : ad.getFormat().getLabel());
            AarBridge.sendToUnity(unityGameObject, unityMethod, "OnAdRevenue", d);
        } catch (Throwable t) {
            AarBridge.error("[MAX] gui revenue loi", t);
        }
    }

    private static void send(String event, String fallbackKey, String fallbackUnit,
                             String placement, String error) {
        try {
            JSONObject d = baseData(fallbackKey, fallbackUnit, placement);
            // AdLoadError is added only for load failures.
            if (error != null) d.put("AdLoadError", error);
            AarBridge.sendToUnity(unityGameObject, unityMethod, event, d);
        } catch (Throwable t) {
            AarBridge.error("[MAX] gui event " + event + " loi", t);
        }
    }

    private static JSONObject baseData(String key, String adUnitId, String placement)
            throws Exception {
        JSONObject d = new JSONObject();
        d.put("AdProvider", "Applovin");
        d.put("AdType", "Native");
        d.put("AdUnitName", key);
        d.put("AdUnitId", adUnitId);
        // A missing placement is sent as "Unknown".
        d.put("Placement", placement == null ? "Unknown" : placement);
        return d;
    }

    // ==================== Entry ====================

    private static final class Entry {
        final MaxNativeAdLoader loader;
        final MaxAd ad;
        final String adUnitId;
        /** View đang gắn ad (null nếu chưa gắn). */
        MaxNativeAdView view;
        /** Callback click truyền vào {@link #bind}. */
        Runnable onClick;
        /**
         * volatile because isLoaded and hasAd read these fields without a lock.
         */
        volatile boolean expired;
        /** "title\nbody" lúc store. */
        volatile String contentKey = "";
        /** Placement của lần show gần nhất. */
        String placement;

        Entry(MaxNativeAdLoader loader, MaxAd ad, String adUnitId) {
            this.loader = loader;
            this.ad = ad;
            this.adUnitId = adUnitId;
        }
    }
}
