/*
 * Keeps loaded app open ads keyed by a caller-chosen ad unit name and reports each load, show and
 * revenue event to Unity as JSON. loadAd reuses an unexpired cached ad or posts a new request to
 * the main thread, storing the result in adPool on success. show claims the static isShowingAd
 * flag, checks the cache and starts AppOpenAdActivity, which takes the ad through getAd and
 * releases the flag and the entry through destroyAd. placementMap keeps the last placement given
 * to show for each name, and cached ads expire four hours after loading.
 */
package com.b100.ads.admob;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.safedk.android.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppOpenAdManager {
    /**
     * Static, so shared across instances and with AppOpenAdActivity; show claims it with
     * compareAndSet and whichever path ends the show must reset it, or every later request is
     * skipped.
     */
    static final AtomicBoolean isShowingAd = new AtomicBoolean(false);

    private final Context context;

    /**
     * Concurrent maps because they are read and written from the calling thread and from work run
     * on the main looper.
     */
    private final Map<String, CachedAd> adPool = new ConcurrentHashMap<>();
    /**
     * Filled only by show, so load messages sent before any show for a name report "Unknown".
     */
    private final Map<String, String> placementMap = new ConcurrentHashMap<>();

    public AppOpenAdManager(Context context) {
        this.context = context;
    }

    /**
     * adUnitName is the pool key and the name in messages, while adUnitId is what the SDK loads.
     */
    public void loadAd(String adUnitName, String adUnitId) {
        CachedAd cachedAd = adPool.get(adUnitName);

        // If ad exists and is not expired, call onAdLoaded immediately
        if (cachedAd != null && !cachedAd.isExpired()) {
            LogUtil.d("Using cached App Open ad: adUnitName=" + adUnitName);
            try {
                JSONObject msg = new JSONObject();
                msg.put("AdProvider", "Admob");
                msg.put("AdType", "AppOpen");
                msg.put("AdUnitName", adUnitName);
                msg.put("AdUnitId", adUnitId);
                msg.put("Placement", placementMap.getOrDefault(adUnitName, "Unknown"));
                UnityCallbackBridge.send("OnAdLoaded", msg);
            } catch (Exception ignored) {}
            return;
        }

        // The expired entry stays in the pool until a successful load replaces it.
        if (cachedAd != null) {
            LogUtil.d("App Open ad expired, loading new one: adUnitName=" + adUnitName);
        }

        LogUtil.d("Loading new App Open ad: adUnitName=" + adUnitName + ", adUnitId=" + adUnitId);

        AppOpenAd.AppOpenAdLoadCallback callback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                LogUtil.d("App Open ad loaded: adUnitName=" + adUnitName);

                ad.setOnPaidEventListener(adValue -> {
                    LogUtil.d("App Open ad paid event: adUnitName=" + adUnitName);
                    try {
                        JSONObject msg = new JSONObject();
                        msg.put("AdProvider", "Admob");
                        msg.put("AdType", "AppOpen");
                        msg.put("AdUnitName", adUnitName);
                        msg.put("AdUnitId", adUnitId);
                        msg.put("Placement", placementMap.getOrDefault(adUnitName, "Unknown"));
                        // Micros become units: 12500 micros gives 0.0125 in the ad's currency.
                        msg.put("AdRevenue", adValue.getValueMicros() / 1000000f);
                        msg.put("AdRevenueCurrency", adValue.getCurrencyCode());
                        AdapterResponseInfo loadedAdapterResponseInfo = ad.getResponseInfo().getLoadedAdapterResponseInfo();
                        if (loadedAdapterResponseInfo != null) {
                            msg.put("AdNetworkName", loadedAdapterResponseInfo.getAdSourceName());
                        }
                        UnityCallbackBridge.send("OnAdRevenue", msg);
                    } catch (Exception ignored) {}
                });

                // Wrap the new ad in a CachedAd and store it
                adPool.put(adUnitName, new CachedAd(ad));

                try {
                    JSONObject msg = new JSONObject();
                    msg.put("AdProvider", "Admob");
                    msg.put("AdType", "AppOpen");
                    msg.put("AdUnitName", adUnitName);
                    msg.put("AdUnitId", adUnitId);
                    msg.put("Placement", placementMap.getOrDefault(adUnitName, "Unknown"));
                    AdapterResponseInfo loadedAdapterResponseInfo = ad.getResponseInfo().getLoadedAdapterResponseInfo();
                    if (loadedAdapterResponseInfo != null) {
                        msg.put("AdNetworkName", loadedAdapterResponseInfo.getAdSourceName());
                    }
                    UnityCallbackBridge.send("OnAdLoaded", msg);
                } catch (Exception ignored) {}
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadError) {
                LogUtil.e("App Open ad failed to load: " + loadError);

                try {
                    JSONObject msg = new JSONObject();
                    msg.put("AdProvider", "Admob");
                    msg.put("AdType", "AppOpen");
                    msg.put("AdUnitName", adUnitName);
                    msg.put("AdUnitId", adUnitId);
                    msg.put("Placement", placementMap.getOrDefault(adUnitName, "Unknown"));
                    msg.put("AdLoadError", loadError.toString());
                    UnityCallbackBridge.send("OnAdLoadFailed", msg);
                } catch (Exception ignored) {}
            }
        };

        AdRequest adRequest = new AdRequest.Builder().build();
        // The load is posted to the main looper, and OnAdLoad below is sent without waiting for
        // it.
        new Handler(Looper.getMainLooper()).post(() -> {
            AppOpenAd.load(context, adUnitId, adRequest, callback);
        });

        try {
            JSONObject msg = new JSONObject();
            msg.put("AdProvider", "Admob");
            msg.put("AdType", "AppOpen");
            msg.put("AdUnitId", adUnitId);
            msg.put("AdUnitName", adUnitName);
            msg.put("Placement", placementMap.getOrDefault(adUnitName, "Unknown"));
            UnityCallbackBridge.send("OnAdLoad", msg);
        } catch (Exception ignored) {}
    }

    public void show(String adUnitName) {
        // Same as passing no placement.
        show(adUnitName, "Unknown");
    }

    public void show(String adUnitName, String placement) {
        if (placement == null || placement.isEmpty()) {
            placement = "Unknown";
        }
        // Store placement for later use
        placementMap.put(adUnitName, placement);

        final String placementValue = placement;
        LogUtil.d("Request to show App Open ad: adUnitName=" + adUnitName + ", placement=" + placement);

        // Atomically moves the flag from false to true; if it was already true another show is in
        // progress and this one is dropped.
        if (!isShowingAd.compareAndSet(false, true)) {
            LogUtil.w("An ad is already being shown or requested. Skipping request for adUnitName=" + adUnitName);
            return;
        }

        // Check if ad exists and is valid before even starting the Activity
        CachedAd cachedAd = adPool.get(adUnitName);
        if (cachedAd == null) {
            LogUtil.e("App Open ad not found: adUnitName=" + adUnitName);
            // No activity is started on these paths, so the flag is released here.
            isShowingAd.set(false);
            return;
        } else if (cachedAd.isExpired()) {
            LogUtil.e("App Open ad for adUnitName=" + adUnitName + " was expired and could not be shown.");
            // An expired ad is removed here; getAd also refuses expired ads but leaves them in the
            // pool.
            adPool.remove(adUnitName); // Clean up the expired ad
            isShowingAd.set(false);
            return;
        }

        // The activity is started on the main looper with FLAG_ACTIVITY_NEW_TASK, which a
        // non-activity context such as the application context needs to start an activity; the
        // transition is suppressed only when the context is an Activity.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(context, AppOpenAdActivity.class);
            intent.putExtra("adUnitName", adUnitName);
            intent.putExtra("placement", placementValue);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedkStartActivity(context, intent);
            
            // Disable transition animation
            if (context instanceof android.app.Activity) {
                ((android.app.Activity) context).overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Returns null for an absent or expired entry without removing it.
     */
    public AppOpenAd getAd(String adUnitName) {
        CachedAd cachedAd = adPool.get(adUnitName);
        // Ensure we don't show an expired ad
        return (cachedAd != null && !cachedAd.isExpired()) ? cachedAd.ad : null;
    }

    public void destroyAd(String adUnitName) {
        LogUtil.d("Destroying App Open ad: adUnitName=" + adUnitName);
        // Leaves isShowingAd alone; callers reset it themselves.
        adPool.remove(adUnitName);
        placementMap.remove(adUnitName);
    }

    public void destroyAll() {
        LogUtil.d("Destroying all App Open ads");
        adPool.clear();
        placementMap.clear();
    }

    /**
     * Logs a fixed marker line, ignores a null intent, then starts the activity through the given
     * context.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    private static class CachedAd {
        final AppOpenAd ad;
        final long loadTime;

        /**
         * Four hours, 14,400,000 ms, measured from when the wrapper was built.
         */
        private static final long EXPIRATION_DURATION_MS = TimeUnit.HOURS.toMillis(4);

        CachedAd(AppOpenAd ad) {
            this.ad = ad;
            this.loadTime = System.currentTimeMillis();
        }

        boolean isExpired() {
            long now = System.currentTimeMillis();
            // Uses wall-clock time, so an ad is expired at exactly four hours, and a change of the
            // device clock moves the expiry.
            return now - loadTime >= EXPIRATION_DURATION_MS;
        }
    }
}
