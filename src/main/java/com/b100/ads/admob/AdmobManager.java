/*
 * Serves as the single entry point for driving AdMob ads from one Activity. initialize stores the
 * Activity, creates the native ad, view factory and app open managers, and on its first call ever
 * launches UmpActivity. onUmpFlowComplete must then be called to start the Mobile Ads SDK on a
 * background thread and report the provider as initialized through UnityCallbackBridge. Load and
 * show calls are forwarded to the managers, with null or empty placements replaced by the default,
 * and they return quietly when the managers or the Activity are missing. destroy releases ads and
 * views and clears the Activity so that initialize can run again.
 */
package com.b100.ads.admob;

import static com.b100.ads.admob.AdBridgeConst.*;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.safedk.android.utils.Logger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AdmobManager {
    /**
     * The singleton is created lazily, on first use, by the synchronized getInstance.
     */
    private static AdmobManager instance;
    private Activity activity;
    private NativeAdManager nativeAdManager;
    private NativeAdViewFactory nativeAdViewFactory;
    private AppOpenAdManager appOpenAdManager;
    /**
     * Nothing resets this flag, not even destroy, so the consent Activity is launched at most once
     * for the life of this singleton.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private AdmobManager() {
    }

    public static synchronized AdmobManager getInstance() {
        if (instance == null) instance = new AdmobManager();
        return instance;
    }

    public NativeAdManager getNativeAdManager() {
        return nativeAdManager;
    }


    /**
     * This is static, so it can be called before getInstance or initialize.
     */
    public static void setLogLevel(int level) {
        LogUtil.setLogLevel(level);
    }

    /** Sets activity-scoped state; does nothing if already initialized. */
    public void initialize(Activity activity) {
        // Only the activity field is checked, so after destroy clears it, a later call creates
        // fresh managers for the new Activity.
        if (this.activity != null) return;      // already initialized
        this.activity = activity;

        // managers for this activity
        this.nativeAdManager = new NativeAdManager();
        this.nativeAdViewFactory = new NativeAdViewFactory(activity);
        this.appOpenAdManager = new AppOpenAdManager(activity);

        // consent flow runs only once; it leads to the AdMob init
        if (!isMobileAdsInitializeCalled.getAndSet(true)) {
            // getAndSet flips the flag atomically and returns the old value, so only the first
            // caller ever sees false and starts the consent screen.
            Intent intent = new Intent(activity, UmpActivity.class);
            safedkStartActivity(activity, intent);
        }
    }

    /** UMP 플로우 완료 시 Activity에서 호출 */
    public void onUmpFlowComplete() {
        // This also returns after destroy has cleared the Activity.
        if (this.activity == null) {
            LogUtil.e("AdmobManager not initialized, cannot initialize Mobile Ads.");
            return;
        }

        // MobileAds.initialize runs on a new thread; its listener logs each adapter, then sends
        // ON_AD_PROVIDER_INITED with AD_PROVIDER set to PROVIDER_ADMOB, and any failure while
        // building or sending that payload is swallowed.
        new Thread(() -> {
            LogUtil.d("Initializing MobileAds SDK...");
            MobileAds.initialize(activity, initializationStatus -> {
                LogUtil.d("MobileAds initialized");
                logAdapterStatus(initializationStatus);

                try {
                    JSONObject data = new JSONObject();
                    data.put(AD_PROVIDER, PROVIDER_ADMOB);
                    UnityCallbackBridge.send(ON_AD_PROVIDER_INITED, data);
                } catch (Exception ignored) {
                }
            });
        }).start();
    }

    // Helper: log adapters
    private void logAdapterStatus(InitializationStatus status) {
        // Logs one line for each adapter in the status map, giving its description and latency.
        for (Map.Entry<String, AdapterStatus> e : status.getAdapterStatusMap().entrySet()) {
            LogUtil.d(String.format("Adapter name: %s, Description: %s, Latency: %d",
                    e.getKey(), e.getValue().getDescription(), e.getValue().getLatency()));
        }
    }

    /**
     * The three overloads share the same guard and loadAd call; this one passes 3 as the media
     * aspect ratio, and the first two both use ADCHOICES_TOP_RIGHT.
     */
    public void loadNativeAd(String nativeAdUnitName, String adUnitId,
                             boolean
                                     startMuted) {
        // Returns silently before initialize, or after destroy has cleared the Activity.
        if (nativeAdManager == null || activity == null) return;
        LogUtil.d("Requesting loadNativeAd: adUnitName=" + nativeAdUnitName + ", adUnitId=" + adUnitId);
        nativeAdManager.loadAd(activity, nativeAdUnitName, adUnitId, startMuted, 3,
                NativeAdOptions.ADCHOICES_TOP_RIGHT);
    }

    // with mediaAspectRatio
    public void loadNativeAd(String nativeAdUnitName, String adUnitId, boolean startMuted, int mediaAspectRatio) {
        if (nativeAdManager == null || activity == null) return;
        LogUtil.d("Requesting loadNativeAd: adUnitName=" + nativeAdUnitName + ", adUnitId=" + adUnitId + ", mediaAspectRatio=" + mediaAspectRatio);
        nativeAdManager.loadAd(activity, nativeAdUnitName, adUnitId, startMuted, mediaAspectRatio,
                NativeAdOptions.ADCHOICES_TOP_RIGHT);
    }

    // allow specifying AdChoices placement too
    public void loadNativeAd(String nativeAdUnitName, String adUnitId, boolean startMuted, int mediaAspectRatio, int adChoicesPlacement) {
        if (nativeAdManager == null || activity == null) return;
        LogUtil.d("Requesting loadNativeAd: adUnitName=" + nativeAdUnitName + ", adUnitId=" + adUnitId + ", mediaAspectRatio=" + mediaAspectRatio + ", adChoicesPosition=" + adChoicesPlacement);
        nativeAdManager.loadAd(activity, nativeAdUnitName, adUnitId, startMuted, mediaAspectRatio, adChoicesPlacement);
    }

    // delegate to inline
    public void showNativeAd(String nativeAdUnitName, String json) {
        // This overload uses the literal "Unknown", which equals PLACEMENT_DEFAULT.
        showNativeAdInline(nativeAdUnitName, json, "Unknown");
    }

    public void showNativeAd(String nativeAdUnitName, String json, String placement
    ) {
        // A null or empty placement becomes PLACEMENT_DEFAULT, for example "" becomes "Unknown".
        if (placement == null || placement.isEmpty()) placement = PLACEMENT_DEFAULT;
        showNativeAdInline(nativeAdUnitName, json, placement);
    }

    // inline with default placement
    public void showNativeAdInline(String nativeAdUnitName, String jsonConfig) {
        showNativeAdInline(nativeAdUnitName, jsonConfig, "Unknown");
    }

    // inline with placement
    public void showNativeAdInline(String nativeAdUnitName, String jsonConfig,
                                   String placement) {
        // Returns without any callback if called before initialize.
        if (nativeAdManager == null || nativeAdViewFactory == null) return;
        NativeAd nativeAd = nativeAdManager.getAd(nativeAdUnitName);
        if (placement == null || placement.isEmpty())
            placement = PLACEMENT_DEFAULT;

        LogUtil.d("showNativeAdInline called: adUnitName=" + nativeAdUnitName + ", hasAd=" + (nativeAd != null) + ", placement=" + placement);
        // If no ad is loaded under this name, nothing is shown and no display event is sent.
        if (nativeAd != null) {
            // The placement is stored under the ad unit name before the view is shown.
            nativeAdManager.setPlacement(nativeAdUnitName, placement);
            nativeAdViewFactory.showInline(nativeAdUnitName, nativeAd, jsonConfig, placement);

            // 표시 콜백은 여기서 명확히 전송
            try {
                JSONObject data = new JSONObject();
                data.put(AD_PROVIDER, PROVIDER_ADMOB);
                data.put(AD_TYPE, AD_TYPE_NATIVE);
                data.put(AD_UNIT_NAME, nativeAdUnitName);
                data.put(PLACEMENT, placement);
                UnityCallbackBridge.send(ON_AD_DISPLAY, data);
            } catch (Exception ignored) {
            }

        }
    }

    // full-screen with default placement
    public void showNativeAdFullScreen(String nativeAdUnitName, String jsonConfig) {
        showNativeAdFullScreen(nativeAdUnitName, jsonConfig, "Unknown");
    }

    // full-screen with placement
    public void showNativeAdFullScreen(String nativeAdUnitName, String jsonConfig,
                                       String placement) {
        // Only the activity is checked: initialize sets it together with nativeAdManager, and
        // destroy clears it without clearing the manager.
        if (activity == null) return;
        NativeAd nativeAd = nativeAdManager.getAd(nativeAdUnitName);
        if (placement == null || placement.isEmpty())
            placement = PLACEMENT_DEFAULT;

        LogUtil.d("showNativeAdFullScreen called: adUnitName=" + nativeAdUnitName +
                ", hasAd=" + (nativeAd != null) + ", placement=" + placement);
        if (nativeAd != null) {
            nativeAdManager.setPlacement(nativeAdUnitName, placement);
            // The ad itself is not put in the Intent; the new Activity receives only the unit
            // name, the layout JSON and the placement as string extras.
            Intent intent = new Intent(activity, FullScreenAdmobNativeAdActivity.class);
            intent.putExtra("adUnitName", nativeAdUnitName);
            intent.putExtra("layoutJson", jsonConfig);
            intent.putExtra("placement", placement);
            safedkStartActivity(activity, intent);
            // Passing 0 for both animations suppresses the window transition; unlike the inline
            // path, this method sends no ON_AD_DISPLAY event.
            activity.overridePendingTransition(0, 0);
        }
    }


    /**
     * Does nothing at all if called before initialize.
     */
    public void hideNativeAd(String nativeAdUnitName) {
        if (nativeAdViewFactory != null) {
            LogUtil.d("hideNativeAd: adUnitName=" + nativeAdUnitName);
            nativeAdViewFactory.hide(nativeAdUnitName);
        }
    }

    public void loadAppOpenAd(String adUnitName, String adUnitId) {
        if (appOpenAdManager == null) return;
        LogUtil.d("Requesting loadAppOpenAd: adUnitName=" + adUnitName + ", adUnitId=" + adUnitId);
        appOpenAdManager.loadAd(adUnitName, adUnitId);
    }

    // default placement
    public void showAppOpenAd(String adUnitName) {
        showAppOpenAd(adUnitName, "Unknown");
    }

    // with placement
    public void showAppOpenAd(String adUnitName, String placement
    ) {
        // A null or empty placement is replaced by PLACEMENT_DEFAULT before it reaches the
        // manager.
        if (appOpenAdManager == null) return;
        if (placement == null || placement.isEmpty())
            placement = PLACEMENT_DEFAULT;


        LogUtil.d("Showing App Open ad: adUnitName=" + adUnitName + ", placement=" + placement);
        appOpenAdManager.show(adUnitName, placement);
    }

    public AppOpenAdManager getAppOpenAdManager() {
        return appOpenAdManager;
    }

    /**
     * The managers are emptied but kept in their fields; only the Activity is cleared, which makes
     * the activity-guarded calls return and lets initialize start over.
     */
    public void destroy() {
        LogUtil.d("Destroy called - clearing managers and views");
        if (nativeAdManager != null) nativeAdManager.destroyAll();
        if (nativeAdViewFactory != null) nativeAdViewFactory.hideAll();
        if (appOpenAdManager != null) appOpenAdManager.destroyAll();
        activity = null;
    }

    /**
     * Logs a fixed line through the imported Logger, then starts the Activity; a null intent is
     * skipped, but activity must be non-null.
     */
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
