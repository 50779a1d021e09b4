/*
 * Loads AdMob native ads under caller-chosen unit names, keeps the latest loaded ad for each name
 * in a pool, and reports load, failure, click, revenue and dismissal events as JSON objects
 * through UnityCallbackBridge.send. Both maps are keyed by the unit name: adPool holds the ads
 * that getAd hands out, and placementMap holds a label added to each event. Each event reads the
 * placement when it is built, so events built before setPlacement for that name carry Unknown.
 */
package com.b100.ads.admob;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NativeAdManager {
	private final Map<String, NativeAd> adPool = new ConcurrentHashMap<>();
	private final Map<String, String> placementMap = new ConcurrentHashMap<>();
	
	/**
	 * Starts a load whose outcome arrives later, as the ad in the forNativeAd callback or as an
	 * error in onAdFailedToLoad. The two ints go straight into NativeAdOptions, so they must be
	 * values that class accepts.
	 */
	public void loadAd(Context context, String adUnitName, String adUnitId, boolean startMuted, int mediaAspectRatio, int adChoicesPlacement) {
		LogUtil.d("Loading native ad: adUnitName=" + adUnitName + ", adUnitId=" + adUnitId);
		AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
		builder.forNativeAd(nativeAd -> {
			// Save ad into pool and destroy old ad if any
			NativeAd oldNativeAd = adPool.put(adUnitName, nativeAd);
			// A repeat load under the same name replaces the pooled ad, and the replaced one is
			// destroyed here, so any caller still holding it from getAd must stop using it.
			if (oldNativeAd != null) {
				LogUtil.d("Destroying old native ad in pool for adUnitName=" + adUnitName);
				oldNativeAd.destroy();
			}
			
			LogUtil.d("Native ad loaded: adUnitName=" + adUnitName);
			if (nativeAd.getMediaContent() != null) {
				LogUtil.d("Has video: " + nativeAd.getMediaContent().hasVideoContent());
			}
			else {
				LogUtil.e("Media content is null");
			}
			
			try  {
				// Create ad event info with available attributes
				JSONObject adInfo = new JSONObject();
				adInfo.put("AdProvider", "Admob");
				adInfo.put("AdType", "Native");
				adInfo.put("AdUnitId", adUnitId);
				adInfo.put("AdUnitName", adUnitName);
				// Read when the ad arrives, so a setPlacement made after loadAd but before this
				// callback is already reflected.
				adInfo.put("Placement", getPlacement(adUnitName));
				
				// Add network name if available
				if (nativeAd.getResponseInfo() != null) {
					String mediationAdapterClassName = nativeAd.getResponseInfo().getMediationAdapterClassName();
					if (mediationAdapterClassName != null) {
						// Keeps only the last dot-separated segment of the adapter class name,
						// e.g. a.b.FooAdapter gives FooAdapter; a name without dots is kept whole.
						String[] parts = mediationAdapterClassName.split("\\.");
						if (parts.length > 0) {
							String adNetworkName = parts[parts.length - 1];
							adInfo.put("AdNetworkName", adNetworkName);
						}
					}
				}
				
				UnityCallbackBridge.send("OnAdLoaded", adInfo);
			}
			catch (Exception e) {
				// Json exception
			}
			
			// The listener captures this nativeAd, so revenue events describe the ad they fire for
			// even after a newer load has replaced it in the pool.
			nativeAd.setOnPaidEventListener(new OnPaidEventListener() {
				@Override
				public void onPaidEvent(AdValue adValue) {
					LogUtil.d("Native ad paid: adUnitName=" + adUnitName + ", revenue=" + adValue);
					
					try {
						JSONObject revenueInfo = new JSONObject();
						revenueInfo.put("AdProvider", "Admob");
						revenueInfo.put("AdType", "Native");
						revenueInfo.put("AdFormat", "Native");
						revenueInfo.put("AdUnitId", adUnitId);
						revenueInfo.put("AdUnitName", adUnitName);
						revenueInfo.put("Placement", getPlacement(adUnitName));
						
						// Try to add network name if available
						if (nativeAd.getResponseInfo() != null) {
							LogUtil.d(nativeAd.getResponseInfo().toString());
							String mediationAdapterClassName = nativeAd.getResponseInfo().getMediationAdapterClassName();
							if (mediationAdapterClassName != null) {
								String[] parts = mediationAdapterClassName.split("\\.");
								if (parts.length > 0) {
									String adNetworkName = parts[parts.length - 1];
									revenueInfo.put("AdNetworkName", adNetworkName);
								}
							}
							else {
								LogUtil.d("Mediation adapter class name is null");
							}
						}
						else {
							LogUtil.d("Response info is null");
						}
						
						// getValueMicros is in millionths of the currency unit, so 2500 micros
						// becomes 0.0025; the float divisor keeps the fractional part.
						revenueInfo.put("AdRevenue", adValue.getValueMicros() / 1_000_000f);
						revenueInfo.put("AdRevenueCurrency", adValue.getCurrencyCode());
						
						UnityCallbackBridge.send("OnAdRevenue", revenueInfo);
					}
					catch (Exception e) {
						// Json exception
					}
				}
			});
		});
		
		VideoOptions videoOptions = new VideoOptions.Builder()
			.setStartMuted(startMuted)
			.build();
		NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
			.setAdChoicesPlacement(adChoicesPlacement)
			.setMediaAspectRatio(mediaAspectRatio)
			.setVideoOptions(videoOptions)
			.build();
		// A failure only reports OnAdLoadFailed with the error text; the pool is untouched, so an
		// ad loaded earlier under the same name stays available.
		builder.withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				LogUtil.e("Native ad failed to load: adUnitName=" + adUnitName + ", error=" + adError);
				
				try {
					JSONObject failureInfo = new JSONObject();
					failureInfo.put("AdProvider", "Admob");
					failureInfo.put("AdType", "Native");
					failureInfo.put("AdUnitId", adUnitId);
					failureInfo.put("AdUnitName", adUnitName);
					failureInfo.put("Placement", getPlacement(adUnitName));
					failureInfo.put("AdLoadError", adError.toString());
					
					UnityCallbackBridge.send("OnAdLoadFailed", failureInfo);
				}
				catch (Exception e) {
					// Json exception
				}
			}
			
			// The loaded event is already produced in the forNativeAd callback, where the ad and
			// its response info are available.
			@Override
			public void onAdLoaded() {
			
			}
			
			@Override
			public void onAdClicked() {
				LogUtil.d("Native ad clicked: adUnitName=" + adUnitName);
				
				try {
					JSONObject clickInfo = new JSONObject();
					clickInfo.put("AdProvider", "Admob");
					clickInfo.put("AdType", "Native");
					clickInfo.put("AdUnitId", adUnitId);
					clickInfo.put("AdUnitName", adUnitName);
					clickInfo.put("Placement", getPlacement(adUnitName));
					
					UnityCallbackBridge.send("OnAdClicked", clickInfo);
				}
				catch (Exception e) {
					// Json exception
				}
			}
		}).withNativeAdOptions(nativeAdOptions)
			.build()
			.loadAd(new AdRequest.Builder().build());
		
		// OnAdLoad is sent as soon as the request is issued, whatever its outcome.
		try {
			JSONObject loadInfo = new JSONObject();
			loadInfo.put("AdProvider", "Admob");
			loadInfo.put("AdType", "Native");
			loadInfo.put("AdUnitId", adUnitId);
			loadInfo.put("AdUnitName", adUnitName);
			loadInfo.put("Placement", getPlacement(adUnitName));
			
			UnityCallbackBridge.send("OnAdLoad", loadInfo);
		}
		catch (Exception e) {
			// Json exception
		}
	}
	
	/**
	 * Returns null until a load for this name has completed and after destroyAd or destroyAll; the
	 * pool still owns the returned ad and destroys it on replacement or removal.
	 */
	public NativeAd getAd(String adUnitName) {
		return adPool.get(adUnitName);
	}
	
	/**
	 * Null or empty placements are stored as Unknown, matching the default getPlacement uses for
	 * names that were never set.
	 */
	public void setPlacement(String adUnitName, String placement) {
		// Handle null or empty placement
		String validPlacement = (placement == null || placement.isEmpty()) ? "Unknown" : placement;
		placementMap.put(adUnitName, validPlacement);
	}
	
	private String getPlacement(String adUnitName) {
		return placementMap.getOrDefault(adUnitName, "Unknown");
	}
	
	/**
	 * Removes both the ad and its placement. OnAdDismissed goes out only when an ad was actually
	 * pooled, and it has no AdUnitId because the manager keeps no unit id.
	 */
	public void destroyAd(String adUnitName) {
		LogUtil.d("Destroying native ad: adUnitName=" + adUnitName);
		
		NativeAd nativeAd = adPool.remove(adUnitName);
		String placement = placementMap.remove(adUnitName);
		
		if (placement == null || placement.isEmpty()) {
			placement = "Unknown";
		}
		
		if (nativeAd != null) {
			nativeAd.destroy();
			
			try {
				JSONObject dismissInfo = new JSONObject();
				dismissInfo.put("AdProvider", "Admob");
				dismissInfo.put("AdType", "Native");
				dismissInfo.put("AdUnitName", adUnitName);
				dismissInfo.put("Placement", placement);
				
				UnityCallbackBridge.send("OnAdDismissed", dismissInfo);
			}
			catch (Exception e) {
				// Json exception
			}
		}
	}
	
	/**
	 * Destroys every pooled ad and clears both maps, then sends a single OnAdDismissed with no
	 * unit name and placement Unknown, even when the pool was already empty.
	 */
	public void destroyAll() {
		LogUtil.d("Destroying all native ads in pool");
		for (Map.Entry<String, NativeAd> entry : adPool.entrySet()) {
			NativeAd nativeAd = entry.getValue();
			if (nativeAd != null) {
				nativeAd.destroy();
			}
		}
		adPool.clear();
		placementMap.clear();
		
		try {
			JSONObject dismissInfo = new JSONObject();
			dismissInfo.put("AdProvider", "Admob");
			dismissInfo.put("AdType", "Native");
			dismissInfo.put("Placement", "Unknown");
			
			UnityCallbackBridge.send("OnAdDismissed", dismissInfo);
		}
		catch (Exception e) {
			// Json exception
		}
	}
}
