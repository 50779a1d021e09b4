package com.b100.ads.ext;

import android.app.Activity;
import android.view.View;

/**
 * Source of native ads. {@link #bind} fills {@code views} (see
 * {@link NativeAdViews#setTexts}, {@link NativeAdViews#setExtras},
 * {@link NativeAdViews#setIcon}) and runs {@code onDone} when finished.
 */
public interface NativeAdSource {

    /**
     * @param adUnitId the ad unit id
     * @return true when an ad is loaded for {@code adUnitId}
     */
    boolean hasAd(String adUnitId);

    /**
     * Builds the ad content for {@code adUnitId}, fills {@code views} and runs
     * {@code onDone} when done; returns the content view.
     */
    View bind(Activity activity, String adUnitId, NativeAdViews views, Runnable onDone);

    /** Releases the ad for {@code adUnitId}. */
    void unbind(String adUnitId);
}
