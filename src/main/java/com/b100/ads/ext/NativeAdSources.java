package com.b100.ads.ext;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of native ad sources, keyed by the ad unit id.
 */
public final class NativeAdSources {

    private static final ConcurrentHashMap<String, NativeAdSource> SOURCES =
            new ConcurrentHashMap<>();

    private NativeAdSources() {
    }

    /** Registers a source for its ad unit id; null arguments are ignored. */
    public static void register(String adUnitId, NativeAdSource source) {
        // ConcurrentHashMap rejects null keys and values, so these are dropped here. A second
        // registration for the same id replaces the first.
        if (adUnitId == null || source == null) return;
        SOURCES.put(adUnitId, source);
    }

    /** @return the source registered for {@code adUnitId}, or null. */
    public static NativeAdSource get(String adUnitId) {
        return adUnitId == null ? null : SOURCES.get(adUnitId);
    }
}
