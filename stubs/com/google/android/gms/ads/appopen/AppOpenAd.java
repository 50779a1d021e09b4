// Stand-in for Google Mobile Ads' AppOpenAd (see README): loads a creative of the ad inventory on
// the main looper and shows it full screen over the activity with a close control.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import org.json.JSONObject;

public class AppOpenAd {
    private final JSONObject creative;
    private final ResponseInfo responseInfo;
    private OnPaidEventListener paidListener;
    private FullScreenContentCallback contentCallback;
    private boolean shown;

    private AppOpenAd(JSONObject creative) {
        this.creative = creative;
        responseInfo = new ResponseInfo(creative);
    }

    /**
     * Reads the local inventory and ignores the request, while the real SDK fetches the ad over
     * the network. An unreadable inventory throws on the main looper instead of reaching
     * onAdFailedToLoad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject creative = AdInventory.find(adUnitId);
            if (creative == null) {
                callback.onAdFailedToLoad(AdInventory.noFill(adUnitId));
            } else {
                callback.onAdLoaded(new AppOpenAd(creative));
            }
        });
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    /**
     * Adds a plain view over the activity's content instead of opening the SDK's own full-screen
     * activity. Back does not close it; only the Close button does.
     */
    public void show(Activity activity) {
        if (shown) {
            if (contentCallback != null) {
                contentCallback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown."));
            }
            return;
        }
        shown = true;
        FrameLayout screen = new FrameLayout(activity);
        screen.setBackground(AdInventory.shape(creative.optString("imageColor", "#1E3A5F"), 1080, 1920));
        TextView headline = new TextView(activity);
        headline.setText(creative.optString("headline"));
        headline.setTextColor(0xFFFFFFFF);
        headline.setTextSize(24);
        screen.addView(headline, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            ((ViewGroup) screen.getParent()).removeView(screen);
            if (contentCallback != null) {
                contentCallback.onAdDismissedFullScreenContent();
            }
        });
        screen.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (contentCallback != null) {
            contentCallback.onAdShowedFullScreenContent();
        }
        if (paidListener != null) {
            paidListener.onPaidEvent(AdInventory.value(creative));
        }
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {}

        public void onAdFailedToLoad(LoadAdError error) {}
    }
}
