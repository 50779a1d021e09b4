// Stand-in for Google Mobile Ads' MobileAds (see README): initialisation answers on the main
// looper with the status of the stand-in SDK itself, its only adapter.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    private MobileAds() {}

    /**
     * The context is not used here, while the real SDK initialises with it.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, AdapterStatus> adapters = new HashMap<>();
            int latency = (int) (System.currentTimeMillis() - start);
            adapters.put(MobileAds.class.getName(), new AdapterStatus("Ready", latency));
            InitializationStatus status = () -> adapters;
            if (listener != null) {
                listener.onInitializationComplete(status);
            }
        });
    }
}
