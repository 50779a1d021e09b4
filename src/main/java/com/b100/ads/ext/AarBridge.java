/*
 * Gives the ext classes one place to log under a shared tag, reach Unity's current activity, read
 * or move native ads in the AdMob manager's pool, and post event JSON to Unity. getNativeAd reads
 * through the manager's public getAd, while take and put reach the private adPool map by
 * reflection. They therefore work only once the manager has a NativeAdManager, and only while that
 * field keeps its name and Map type. Every pool helper answers null or false instead of throwing
 * when the manager, the name or the ad is missing.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.util.Log;

import com.b100.ads.admob.AdmobManager;
import com.b100.ads.admob.NativeAdManager;
import com.google.android.gms.ads.nativead.NativeAd;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Cầu nối từ các class ext sang Unity và sang phần AdMob (AAR): log, activity của Unity, pool
 * native ad của NativeAdManager (field riêng {@code adPool}, lấy bằng reflection) và gửi sự
 * kiện về Unity.
 */
final class AarBridge {
    private static final String TAG = "b100ext";

    private AarBridge() {}

    static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    static void log(String msg) {
        Log.d(TAG, msg);
    }

    static void warn(String msg) {
        Log.w(TAG, msg);
    }

    static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    /** Ad đang nằm trong pool của AAR, hoặc null khi chưa có (hoặc AdmobManager chưa initialize). */
    static NativeAd getNativeAd(String adUnitName) {
        NativeAdManager manager = AdmobManager.getInstance().getNativeAdManager();
        // A missing manager and a null name both answer null, so a caller cannot tell "not
        // initialised" from "no ad for this name".
        return manager == null || adUnitName == null ? null : manager.getAd(adUnitName);
    }

    /** Lấy ad ra khỏi pool của AAR; null khi không có hoặc pool không với tới được. */
    static NativeAd takeNativeAd(String adUnitName) {
        Map<String, NativeAd> pool = pool();
        // remove reads and clears the entry in one step, so the caller now owns the ad and a
        // second take for the same name gets null.
        return pool == null || adUnitName == null ? null : pool.remove(adUnitName);
    }

    /** Trả ad về pool; false khi chỗ đó đã có ad khác hoặc pool không với tới được. */
    static boolean putNativeAd(String adUnitName, NativeAd ad) {
        Map<String, NativeAd> pool = pool();
        // putIfAbsent never replaces an ad already stored under the name, and it answers null only
        // when the slot was empty, which is what makes the result true. Example: putting A and
        // then B under "main" gives true then false, and A stays.
        return pool != null && adUnitName != null && ad != null && pool.putIfAbsent(adUnitName, ad) == null;
    }

    static boolean isPoolAccessible() {
        return pool() != null;
    }

    static void sendToUnity(String gameObject, String method, String event, String adUnitName, String placement) {
        // Any failure while building the JSON or sending it is logged and swallowed, so a bad
        // event never propagates to the caller.
        try {
            JSONObject data = new JSONObject();
            data.put("Event", event);
            data.put("AdUnitName", adUnitName);
            data.put("Placement", placement);
            UnityPlayer.UnitySendMessage(gameObject, method, data.toString());
        } catch (Throwable t) {
            error("gui su kien " + event + " ve Unity loi", t);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, NativeAd> pool() {
        NativeAdManager manager = AdmobManager.getInstance().getNativeAdManager();
        if (manager == null) {
            return null;
        }
        try {
            // Both the manager and the field are looked up on every call, so the returned map
            // always belongs to the current manager.
            Field field = NativeAdManager.class.getDeclaredField("adPool");
            field.setAccessible(true);
            // The cast is unchecked, so a field holding another Map type fails only later, when an
            // entry is used.
            return (Map<String, NativeAd>) field.get(manager);
        } catch (Throwable t) {
            error("khong doc duoc pool native cua AAR", t);
            return null;
        }
    }
}
