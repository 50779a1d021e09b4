// Stand-in for Google Mobile Ads' OnPaidEventListener (see README).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
