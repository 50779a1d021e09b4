/*
 * Wraps one native ad from the Google Mobile Ads SDK. The constructor starts a load for the ad
 * unit picked by adUnitSeed, and the loaded ad is later shown in a NativeAdView that the caller
 * supplies. Callers go through a set order. initTemplate stores the view and attaches it, hidden,
 * to the shared overlay. Once isLoaded is true, initAd binds the ad, and update and setActive then
 * place and show it. release gives the wrapper up without dropping the ad, while destroy ends it.
 * Boolean flags guard each step, so a repeated call does nothing.
 */
package com.alroto.adMyb;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdWrapper {
    private static final String TAG = "AdWrapper";

    private final Activity activity;
    private final int adUnitSeed;
    private NativeAd nativeAd;
    public NativeAdView adView;

    private FrameLayout overlayContainer;
    private WindowManager windowManager;

    /**
     * Zero means no holder, which is the value hasHolder and release rely on. OnPaid reads the key
     * at the moment of payment, so events after release carry 0.
     */
    private long holderKey = 0;
    private boolean loaded = false;
    private boolean templateInitialized = false;
    private boolean adInitialized = false;
    private boolean active = false;
    /**
     * Set only by destroy and never cleared, so a load that finishes afterwards throws its ad
     * away.
     */
    private boolean destroyed = false;
    /**
     * The rect last applied by update, kept so that the same rect arriving again skips the layout
     * pass. destroy resets it.
     */
    private RectData lastRect;
    private int templateId = -1;

    /**
     * Fixed at construction, so isExpired measures age from the load request, not from when the ad
     * arrived.
     */
    private final long createTime;

    public AdWrapper(Activity activity, int adUnitSeed) {
        this.activity = activity;
        this.adUnitSeed = adUnitSeed;
        this.createTime = System.currentTimeMillis();
        loadAd();
    }

    private void loadAd() {
        // A finishing or destroyed Activity gives up the load for good, because loadAd runs only
        // from the constructor and loaded then stays false.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.e(TAG, "Cannot load ad: Activity is null or destroyed");
            return;
        }

        Log.d(TAG, "Loading ad: " + UnityAdBridge.adUnitIds[adUnitSeed]);

        AdLoader adLoader = new AdLoader.Builder(activity, UnityAdBridge.adUnitIds[adUnitSeed])
            .forNativeAd(nativeAd -> {
                // A load that ends after destroy() is not kept.
                if (destroyed) {
                    nativeAd.destroy();
                    return;
                }
                this.nativeAd = nativeAd;
                // The listener is set before loaded turns true, so it is in place before initAd
                // can attach the ad to a view.
                this.nativeAd.setOnPaidEventListener(this::OnPaid);
                loaded = true;
                Log.d(TAG, "Ad loaded: " + UnityAdBridge.adUnitIds[adUnitSeed]);
            })
            .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    void OnPaid(AdValue adValue) {
        UnityAdBridge.OnAdPaid(adValue, adUnitSeed, holderKey);
    }

    public void initTemplate(int templateId, NativeAdView adView) {
        // Runs only once per wrapper, so a second call with another view is ignored. Because
        // destroy clears the flag, it can run again after destroy.
        if (templateInitialized) return;

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.e(TAG, "Cannot init template: Activity is null or destroyed");
            return;
        }

        this.templateId = templateId;
        this.adView = adView;
        
        // Blocking focus on the ad view and all its children keeps them from pulling focus away
        // from the rest of the window.
        this.adView.setFocusable(false);
        this.adView.setFocusableInTouchMode(false);
        this.adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // If the overlay is not ready, the view is stored but never attached. update and setActive
        // then return early for it and it stays hidden, even though templateInitialized is still
        // set.
        if (GlobalOverlayManager.isReady()) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.BOTTOM
            );
            GlobalOverlayManager.overlayView.addView(this.adView, params);
        }
        
        // Starts hidden; only setActive(true) makes it visible.
        this.adView.setVisibility(View.GONE);
        templateInitialized = true;
        Log.d(TAG, "Template initialized for wrapper (templateId=" + templateId + ")");
    }

    public void initAd() {
        // Needs both a finished load and a view from initTemplate. Until then the call does
        // nothing and can be retried, and after one success it does nothing again.
        if (!loaded || adInitialized) return;
        if (adView == null || nativeAd == null) return;

        bindViews(adView);
        // bindViews registers the asset views first, before setNativeAd hands the ad to the view.
        adView.setNativeAd(nativeAd);
        adInitialized = true;
        Log.d(TAG, "Ad initialized (data bound)");
    }

    public void update(RectData rect) {
        // A null view or rect, a rect with zero width or height, or a view not yet attached all
        // leave the placement and lastRect unchanged. The same rect is then applied on a later
        // call.
        if (adView == null || rect == null) return;
        
        if (!rect.isValid()) {
            Log.w(TAG, "update: invalid rect - " + rect);
            return;
        }

        if (!adView.isAttachedToWindow()) {
            return;
        }

        if (lastRect != null && lastRect.equals(rect)) {
            return;
        }
        lastRect = rect;

        // The rect uses a bottom-left origin: x is the gap from the overlay's left edge and y the
        // gap from its bottom edge. For example, RectData(40, 100, 300, 250) gives a 300x250 px
        // view whose bottom sits 100 px above the overlay bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width, rect.height);
        params.leftMargin = rect.x;
        params.bottomMargin = rect.y;
        params.gravity = Gravity.START | Gravity.BOTTOM;

        adView.setLayoutParams(params);
        adView.requestLayout();
    }

    public void setActive(boolean active) {
        // While the view is detached the flag is not recorded, so a later call with the same value
        // still takes effect. The equality check stops repeated visibility changes.
        if (adView == null || !adView.isAttachedToWindow()) return;
        if (this.active == active) return;

        this.adView.setVisibility(active ? View.VISIBLE : View.GONE);
        this.active = active;
    }

    public void release() {
        // The holder is cleared before hiding. The ad and view are kept, so a later setHolder and
        // setActive(true) can show them again.
        setHolder(0);
        setActive(false);
        
        if (adView != null && adView.hasFocus()) {
            adView.clearFocus();
        }
    }

    public void destroy() {
        // Detaching the view and destroying the ad sit inside the try, so a failure there still
        // lets the fields below be cleared.
        try {
            if (adView != null && adView.hasFocus()) {
                adView.clearFocus();
            }
            if (adView != null && adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            if (nativeAd != null) {
                nativeAd.destroy();
            }
        } catch (Exception e) {
            // ignore
        }

        nativeAd = null;
        adView = null;
        overlayContainer = null;
        windowManager = null;
        loaded = false;
        adInitialized = false;
        templateInitialized = false;
        lastRect = null;
        // All flags now read false, and destroyed makes a load that is still pending discard its
        // ad.
        destroyed = true;
    }

    /**
     * Looks up each asset view by id in the template, then fills and registers each one that
     * exists, so a template may leave any of them out. Icon and media are skipped when the ad has
     * none, and the video callbacks only log. An exception is logged and swallowed, so initAd
     * still attaches the ad with whatever was bound before the failure.
     */
    private void bindViews(NativeAdView v) {
        try {
            TextView headline = v.findViewById(R.id.adLayout_headline);
            TextView body = v.findViewById(R.id.adLayout_body);
            TextView cta = v.findViewById(R.id.adLayout_cta);
            ImageView icon = v.findViewById(R.id.adLayout_icon);
            MediaView mediaView = v.findViewById(R.id.adLayout_media);

            if (headline != null) {
                headline.setText(nativeAd.getHeadline());
                v.setHeadlineView(headline);
            }
            if (body != null) {
                body.setText(nativeAd.getBody());
                v.setBodyView(body);
            }
            if (cta != null) {
                cta.setText(nativeAd.getCallToAction());
                v.setCallToActionView(cta);
            }
            if (icon != null && nativeAd.getIcon() != null) {
                icon.setImageDrawable(nativeAd.getIcon().getDrawable());
                v.setIconView(icon);
            }
            if (mediaView != null && nativeAd.getMediaContent() != null) {
                v.setMediaView(mediaView);
                mediaView.setMediaContent(nativeAd.getMediaContent());

                MediaContent mediaContent = nativeAd.getMediaContent();
                if (mediaContent.hasVideoContent()) {
                    Log.d(TAG, "AdMob: NativeAd có video, duration = " + mediaContent.getDuration());

                    mediaContent.getVideoController().setVideoLifecycleCallbacks(
                        new VideoController.VideoLifecycleCallbacks() {
                            @Override
                            public void onVideoStart() {
                                Log.d(TAG, "AdMob: Video bắt đầu phát");
                            }

                            @Override
                            public void onVideoEnd() {
                                Log.d(TAG, "AdMob: Video kết thúc");
                            }
                        }
                    );
                } else {
                    Log.d(TAG, "AdMob: NativeAd chỉ có hình ảnh tĩnh");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "bindViews error: " + e.getMessage(), e);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isTemplateInitialized() {
        return templateInitialized;
    }

    public boolean isAdInitialized() {
        return adInitialized;
    }

    public boolean hasHolder() {
        return holderKey != 0;
    }

    public long getHolder() {
        return holderKey;
    }

    public void setHolder(long holder) {
        this.holderKey = holder;
    }

    public int getTemplateId() {
        return templateId;
    }

    /**
     * 10 * 60 * 1000 is 600000 ms, ten minutes from construction. With createTime 1000,
     * currentTime 601000 is not expired and 601001 is.
     */
    public boolean isExpired(long currentTime) {
        return currentTime - createTime > 10 * 60 * 1000;
    }
}
