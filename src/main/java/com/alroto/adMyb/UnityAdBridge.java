/*
 * Static entry points that a game engine calls to drive native ads. initAd records the ad unit ids
 * and callback, then on the UI thread stores the activity, sets up the overlay layer, initialises
 * the Mobile Ads SDK and, once that completes, creates one pool per id index and starts a 300 ms
 * polling thread. Pools live in a map guarded by poolsLock and keyed by an integer seed, and the
 * current activity sits behind activityLock. setAd, releaseAd and setAdBatch post their work to
 * the UI thread, and loadCheck runs every pool's load check from both the poller and batch
 * updates. Paid events are forwarded to the callback as JSON text.
 */
package com.alroto.adMyb;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityAdBridge {
    private static final String TAG = "UnityAdBridge";
    /**
     * Written only in initAd within this class; pools are keyed by the array index, not by these
     * strings.
     */
    static String[] adUnitIds;
    /**
     * Receives the init result and paid-revenue events; OnAdPaid drops events while this is null.
     */
    public static AdMyb.InitCallback callbackObject;
    private static final Object activityLock = new Object();
    private static volatile Activity currentActivityRef;

    /**
     * ids and callback are saved on the calling thread before the UI-thread hop, so they are set
     * even if setup fails.
     */
    public static void initAd(final Activity activity,final AdMyb.InitCallback c, String[] ids) {
        // 立即保存参数（不依赖初始化结果）
        adUnitIds = ids;
        callbackObject = c;
        
        activity.runOnUiThread(() -> {
            // The catch covers the setup calls made here; the completion listener runs later and
            // outside it.
            try {
                // 1. 设置 Activity
                setCurrentActivity(activity);
                
                // 2. 初始化全局层
                GlobalOverlayManager.init(activity,activity);
                
                // 3. 在回调中初始化 Pool
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                        // 为每个 adUnitId 创建对应的池子
                        for (int i = 0; i < ids.length; i++) {
                           // Pool keys are indices with size 1, e.g. three ids give pools 0, 1 and
                           // 2; initPool reads the activity stored in step 1.
                           initPool(i,1);
                        }


                        startLoadCheckThread(activity);
                        // Reported after pools exist and polling has started, without inspecting
                        // initializationStatus.
                        c.onResult(true);
                    }
                });
            } catch (Exception e) {
                // Nothing is logged; the caller only sees false.
                e.fillInStackTrace();
                c.onResult(false);
            }
        });
    }

    /**
     * Volatile field plus lock: any thread may read the latest activity set here.
     */
    public static void setCurrentActivity(Activity activity) {
        synchronized (activityLock) {
            currentActivityRef = activity;
        }
    }

    public static Activity getCurrentActivity() {
        synchronized (activityLock) {
            return currentActivityRef;
        }
    }

    private static Activity getActivity() {
        synchronized (activityLock) {
            return currentActivityRef;
        }
    }

    private static final HashMap<Integer, AdPool> adPools = new HashMap<>();
    private static final Object poolsLock = new Object();
    /**
     * Does nothing but log if no activity is stored yet; an existing pool for the key keeps its
     * original size.
     */
    public static void initPool(int adUnitSeed,int poolSize) {
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "initPool failed: Activity is null");
            return;
        }

        synchronized (poolsLock) {
            // 如果已存在就不重复创建
            if (!adPools.containsKey(adUnitSeed)) {
                adPools.put(adUnitSeed, new AdPool(activity, adUnitSeed,poolSize));
                Log.d(TAG, "Created AdPool for key: " + adUnitSeed);
            } else {
                Log.w(TAG, "AdPool already exists for key: " + adUnitSeed);
            }
        }
    }
    /**
     * Arguments are reordered into RectData as (x, y, width, height); the work runs later on the
     * UI thread.
     */
    public static void setAd(int adUnitSeed, long holderKey, int width, int height, int x, int y,int templateKey,int Id){
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "setAd failed: Activity is null");
            return;
        }

        activity.runOnUiThread(() -> {
            setAdState(activity,adUnitSeed,holderKey,new RectData(x,y,width,height),templateKey);
        });
    }
    /**
     * Looks up or creates a size-1 pool under the lock, but calls set outside it; both callers run
     * this on the UI thread.
     */
    static void setAdState(Activity activity,int adUnitSeed, long holderKey, RectData data,int templateKey) {
        AdPool adPool;
        synchronized (poolsLock) {
            adPool = adPools.get(adUnitSeed);
            if (adPool == null) {
                Log.w(TAG, "AdPool not found for key: " + adUnitSeed + ", auto create one");
                adPool = new AdPool(activity, adUnitSeed, 1);
                adPools.put(adUnitSeed, adPool);
            }
        }
        adPool.set(holderKey,data,templateKey);
    }
    /**
     * A missing pool means there is nothing to release, so the call is a no-op.
     */
    static void releaseAdState(Activity activity,int adUnitSeed, long holderKey) {
        AdPool adPool;
        synchronized (poolsLock) {
            adPool = adPools.get(adUnitSeed);
        }
        if (adPool != null) {
            adPool.release(holderKey);
        }
    }
    /**
     * adUnitSeed must be decimal integer text such as "2"; parseInt runs inside the UI task and
     * throws NumberFormatException there for anything else.
     */
    public static void releaseAd(String adUnitSeed,long holderKey){
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "releaseAd failed: Activity is null");
            return;
        }
        activity.runOnUiThread(() -> {
            AdPool adPool = adPools.get(Integer.parseInt(adUnitSeed));
            if (adPool == null) {
                return;
            }
            adPool.release(holderKey);
        });

    }

    /**
     * 批量设置广告状态
     * @param stateData 序列化的状态数据（二进制）
     * @param validSize 有效数据长度
     */
    public static void setAdBatch(byte[] stateData, int validSize) {
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "setAdBatch failed: Activity is null");
            return;
        }

        // 数据校验
        if (stateData == null || stateData.length == 0) {
            Log.w(TAG, "setAdBatch: empty buffer");
            return;
        }

        // 反序列化数据
        List<NativeAdState> states = NativeAdState.parseArray(stateData, validSize);
        if (states.isEmpty()) {
            Log.w(TAG, "setAdBatch: no valid data parsed");
            return;
        }



        // 批量处理（整个过程在主线程）
        activity.runOnUiThread(() -> {

            // 遍历所有状态数据
            for (NativeAdState state : states) {
                // States are applied in array order, so a release followed by a set for the same
                // holder ends shown.
                if (state.state) {
                    // 显示/更新广告
                    setAdState(activity, state.adUnitSeed, state.holderId, state.rect, state.templateId);
                } else {
                    // 释放广告
                    releaseAdState(activity, state.adUnitSeed, state.holderId);
                }
            }
            // Runs one load check right away instead of waiting up to 300 ms for the poller.
            loadCheck();
        });
    }

    public static void registerTemplate(int key,String jsonOrPath){
        try {
            // The string is parsed only as JSON array text. Parse or registration errors are
            // logged, and the key keeps what it had.
            JSONArray jsonArray = new JSONArray(jsonOrPath);
            AdTemplateRegistry.RegisterTemplate(key,jsonArray);
        } catch (Exception e) {
            Log.e(TAG, "registerTemplate failed for key " + key + ": " + e.getMessage(), e);
        }
    }

    /**
     * Answers on the caller's thread without a UI hop; an unknown seed reads as not ready.
     */
    public static boolean isReady(int adUnitSeed,int templateKey){
        AdPool adPool;
        synchronized (poolsLock) {
            adPool = adPools.get(adUnitSeed);

        }
        if (adPool == null) {
            return false;
        }
        return adPool.isReady(templateKey);
    }
    public static boolean isShowing(int  adUnitSeed, long holderKey){
        AdPool adPool;
        synchronized (poolsLock) {
            adPool = adPools.get(adUnitSeed);

        }
        if (adPool == null) {
            return false;
        }
        return adPool.isShowing(holderKey);
    }


    /**
     * Copies the pools under the lock so each pool's loadCheck runs unlocked; an exception in one
     * pool is logged and the rest still run.
     */
    public static void loadCheck() {
        AdPool[] activePools;
        synchronized (poolsLock) {
            // 获取所有 pool
            activePools = adPools.values().toArray(new AdPool[0]);
        }

        for (AdPool pool : activePools) {
            if (pool != null) {
                try {
                    pool.loadCheck();
                } catch (Exception e) {
                    Log.e(TAG, "loadCheck error for pool: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Polling stops first, then the map is emptied; a check already posted to the UI thread finds
     * no pools. The stored activity and callback are kept.
     */
    public static void clearAll() {
        stopLoadCheckThread();
        
        synchronized (poolsLock) {
            adPools.clear();
        }
        
        GlobalOverlayManager.cleanup();
        
        Log.d(TAG, "All AdPools cleared");
    }

    // =====================================================================
    // 定时加载检查
    // =====================================================================
    private static Thread loadCheckThread;
    /**
     * Volatile so the polling thread sees a stop request without locking.
     */
    private static volatile boolean isRunning = false;

    private static void startLoadCheckThread(Activity activity) {
        // A second call while the thread is alive keeps the existing poller.
        if (loadCheckThread != null && loadCheckThread.isAlive()) {
            return;
        }

        isRunning = true;
        loadCheckThread = new Thread(() -> {
            while (isRunning) {
                try {
                    Thread.sleep(300);
                    // When the activity is finishing or destroyed the loop keeps sleeping but
                    // posts nothing.
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            activity.runOnUiThread(() -> {
                                try {
                                    loadCheck();
                                } catch (Exception e) {
                                    Log.e(TAG, "loadCheck error: " + e.getMessage());
                                }
                            });
                    }
                } catch (InterruptedException e) {
                    // An interrupt during sleep, sent by stopLoadCheckThread, ends the loop
                    // immediately.
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Thread error: " + e.getMessage());
                }
            }
            Log.d(TAG, "LoadCheck thread stopped");
        });
        // Daemon, so the poller never keeps the process alive by itself.
        loadCheckThread.setDaemon(true);
        loadCheckThread.start();
    }

    public static void stopLoadCheckThread() {
        isRunning = false;
        if (loadCheckThread != null) {
            loadCheckThread.interrupt();
            // Cleared so a later startLoadCheckThread creates a fresh thread.
            loadCheckThread = null;
        }
    }

    public static void OnAdPaid(AdValue adValue, int adUnitSeed, long holderKey){
        if (callbackObject == null) {
            Log.w(TAG, "OnAdPaid: callbackObject is null");
            return;
        }
        if (adValue == null) {
            Log.w(TAG, "OnAdPaid: adValue is null");
            return;
        }
        // Sends e.g. {"adUnitSeed":0,"holderKey":5,"adValue":12000}, where adValue is in micros of
        // the ad's currency.
        JSONObject jsonObject= new JSONObject();
        try {
            jsonObject.put("adUnitSeed",adUnitSeed);
            jsonObject.put("holderKey",holderKey);
            jsonObject.put("adValue",adValue.getValueMicros());
            callbackObject.onPaid(jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "OnAdPaid error: " + e.getMessage());
        }
    }
}
