// Stand-in, not part of Google Mobile Ads: the creatives that the stand-in SDK serves, read from a
// JSON file keyed by ad unit id (system property "ads.inventory", default stubs/ads.json).
package com.google.android.gms.ads;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class AdInventory {
    private AdInventory() {}

    /** The creative of that ad unit, or null when the inventory has none (no fill). */
    public static JSONObject find(String adUnitId) {
        String path = System.getProperty("ads.inventory", "stubs/ads.json");
        try {
            JSONObject units = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            return adUnitId == null ? null : units.optJSONObject(adUnitId);
        } catch (Exception e) {
            throw new IllegalStateException("ad inventory " + path + " unreadable", e);
        }
    }

    /** A solid shape of the given colour ("#RRGGBB") and size, or null without a colour. */
    public static Drawable shape(String color, int width, int height) {
        if (color == null || color.isEmpty()) {
            return null;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        drawable.setSize(width, height);
        return drawable;
    }

    /** The revenue of one impression of the creative. */
    public static AdValue value(JSONObject creative) {
        return new AdValue(creative.optLong("valueMicros"), creative.optString("currencyCode", "USD"));
    }

    public static LoadAdError noFill(String adUnitId) {
        return new LoadAdError(3, "No fill for ad unit " + adUnitId);
    }
}
