/*
 * Holds the string constants shared by the ad bridge: key names for fields in JSON event payloads,
 * the ad type and provider values stored under those keys, and the event names passed with each
 * payload to UnityCallbackBridge.send.
 */
package com.b100.ads.admob;

public final class AdBridgeConst {
    /**
     * The private constructor means the class is only used through its static constants.
     */
    private AdBridgeConst() {
    }

    /**
     * These are the keys of a JSON event payload; AdmobManager fills AD_PROVIDER, AD_TYPE,
     * AD_UNIT_NAME and PLACEMENT.
     */
    public static final String AD_PROVIDER = "AdProvider";
    public static final String AD_UNIT_ID = "AdUnitId";
    public static final String AD_UNIT_NAME = "AdUnitName";
    public static final String AD_TYPE = "AdType";
    public static final String AD_FORMAT = "AdFormat";
    public static final String AD_NETWORK_NAME = "AdNetworkName";
    public static final String AD_REVENUE_VALUE = "AdRevenue";
    public static final String AD_REVENUE_CURRENCY = "AdRevenueCurrency";
    public static final String PLACEMENT = "Placement";
    public static final String AD_ERROR = "AdError";
    public static final String AD_LOAD_ERROR = "AdLoadError";

    /**
     * This replaces any null or empty placement a caller passes in.
     */
    public static final String PLACEMENT_DEFAULT = "Unknown";

    /**
     * These are the values stored under the AD_TYPE key.
     */
    public static final String AD_TYPE_BANNER = "Banner";
    public static final String AD_TYPE_MEDIUM_RECTANGLE = "MediumRectangle";
    public static final String AD_TYPE_NATIVE = "Native";
    public static final String AD_TYPE_INTERSTITIAL = "Interstitial";
    public static final String AD_TYPE_APP_OPEN = "AppOpen";
    public static final String AD_TYPE_REWARDED = "Rewarded";
    public static final String AD_TYPE_REWARDED_INTERSTITIAL = "RewardedInterstitial";

    /**
     * Event names, passed as the first argument to UnityCallbackBridge.send.
     */
    public static final String ON_AD_PROVIDER_INITED = "OnAdProviderInited";

    public static final String ON_AD_LOAD = "OnAdLoad";
    public static final String ON_AD_LOADED = "OnAdLoaded";
    public static final String ON_AD_LOAD_FAILED = "OnAdLoadFailed";
    public static final String ON_AD_DISPLAY = "OnAdDisplay";
    public static final String ON_AD_DISPLAYED = "OnAdDisplayed";
    public static final String ON_AD_DISPLAY_FAILED = "OnAdDisplayFailed";
    public static final String ON_AD_DISMISSED = "OnAdDismissed";
    public static final String ON_AD_CLICKED = "OnAdClicked";
    public static final String ON_AD_REVENUE = "OnAdRevenue";

    /**
     * These are the values stored under AD_PROVIDER; AdmobManager only ever sends PROVIDER_ADMOB.
     */
    public static final String PROVIDER_ADMOB = "Admob";
    public static final String PROVIDER_MAX = "Max";
}
