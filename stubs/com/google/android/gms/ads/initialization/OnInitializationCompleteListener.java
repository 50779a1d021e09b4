// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (see README).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
