// Stand-in for Google Mobile Ads' NativeAd (see README): one creative of the ad inventory. Its
// NativeAdView reports the impression (the paid event, once) and clicks (the loader's AdListener).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;

import org.json.JSONObject;

public class NativeAd {
    private final JSONObject creative;
    private final AdListener adListener;
    private final Image icon;
    private final MediaContent mediaContent;
    private final ResponseInfo responseInfo;
    private OnPaidEventListener paidListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    /**
     * Builds the assets from the creative's JSON fields and draws the icon and image as solid
     * colour shapes. The real NativeAd is abstract and only the SDK creates it.
     */
    public NativeAd(Context context, JSONObject creative, AdListener adListener, boolean startMuted) {
        this.creative = creative;
        this.adListener = adListener;
        Drawable iconDrawable = AdInventory.shape(creative.optString("iconColor", null), 128, 128);
        icon = iconDrawable == null ? null : new Image(iconDrawable);
        boolean video = creative.optBoolean("video");
        mediaContent = new MediaContent(AdInventory.shape(creative.optString("imageColor", null), 1200, 628),
                video ? (float) creative.optDouble("duration", 15) : 0f,
                video ? new VideoController(startMuted) : null);
        responseInfo = new ResponseInfo(creative);
    }

    public String getHeadline() {
        return creative.optString("headline", null);
    }

    public String getBody() {
        return creative.optString("body", null);
    }

    public String getCallToAction() {
        return creative.optString("callToAction", null);
    }

    public String getAdvertiser() {
        return creative.optString("advertiser", null);
    }

    public String getPrice() {
        return creative.optString("price", null);
    }

    public String getStore() {
        return creative.optString("store", null);
    }

    public Double getStarRating() {
        return creative.has("starRating") ? creative.optDouble("starRating") : null;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    /**
     * Only stops later impressions and clicks from being reported, and logs the headline.
     */
    public void destroy() {
        destroyed = true;
        Log.i("NativeAd", "destroyed: " + getHeadline());
    }

    void recordImpression() {
        if (destroyed || impressionRecorded) {
            return;
        }
        impressionRecorded = true;
        if (paidListener != null) {
            paidListener.onPaidEvent(AdInventory.value(creative));
        }
    }

    void recordClick() {
        if (!destroyed && adListener != null) {
            adListener.onAdClicked();
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
