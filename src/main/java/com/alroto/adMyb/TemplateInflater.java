/*
 * Builds one Android view from a JSON node describing an ad template element. The node's "id"
 * picks the view class and its R.id, and a node with no id picks between TextView and ImageView by
 * whether it has "src". Anchor strings are copied unparsed into RelativeRectLayout.LayoutParams,
 * then background, image and text styling are applied. The headline, body and call-to-action ids
 * get fixed default sizing, lines, weight and colour. The private helpers turn JSON strings into a
 * background, sp sizes, ellipsize modes and font weights.
 */
package com.alroto.adMyb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.gms.ads.nativead.MediaView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 模板渲染器
 **/
public class TemplateInflater {

    /**
     * Throws JSONException when a present key holds the wrong type, and RuntimeException when a
     * non-null id has no matching R.id name.
     */
    public static View createViewFromJson(Context context, JSONObject json) throws JSONException {
        String id = json.optString("id", null);
        View view;
        boolean isTextView = false;

        if ("adLayout_media".equals(id)) {
            view = new MediaView(context);
            
        } else if ("adLayout_icon".equals(id)) {
            view = new ImageView(context);
            
        } else if (id != null || !json.has("src")) {
            view = new TextView(context);
            isTextView = true;
            
        } else {
            view = new ImageView(context);
        }

        if (id != null) {
            // getIdentifier returns 0 for an unknown name, which is turned into an exception
            // rather than leaving the view without an id.
            int resourceId = context.getResources().getIdentifier(id, "id", context.getPackageName());
            if (resourceId != 0) {
                view.setId(resourceId);
            } else {
                throw new RuntimeException("ID not found in R.id: " + id);
            }
        }

        // Width and height start at 0; only the raw anchor strings are stored here, so placement
        // depends entirely on how RelativeRectLayout reads them.
        RelativeRectLayout.LayoutParams params = new RelativeRectLayout.LayoutParams(0, 0);
            
        if (json.has("top_anchor")) params.topAnchorRaw = json.getString("top_anchor");
        if (json.has("bottom_anchor")) params.bottomAnchorRaw = json.getString("bottom_anchor");
        if (json.has("left_anchor")) params.leftAnchorRaw = json.getString("left_anchor");
        if (json.has("right_anchor")) params.rightAnchorRaw = json.getString("right_anchor");

        if (json.has("background")) {
            // The "#" prefix means JSON colours are written without it and always take
            // applyBackground's colour branch, e.g. "FF0000" becomes "#FF0000".
            applyBackground(context, view, "#" + json.getString("background"));
        }
        // ImageView 支持 src（drawable资源名称）
        if (view instanceof ImageView && json.has("src")) {
            String src = json.getString("src");
            // An unknown drawable name gives 0 and the view is left without an image, with no
            // error.
            int resId = context.getResources().getIdentifier(src, "drawable", context.getPackageName());
            if (resId != 0) {
                ((ImageView) view).setImageResource(resId);
            }
        }
        if (isTextView) {
            TextView tv = (TextView) view;
            if (json.has("text")) tv.setText(json.getString("text"));
            // The raw integer goes straight to setGravity, e.g. 17 is Gravity.CENTER.
            if (json.has("gravity")) tv.setGravity(json.getInt("gravity"));
            
            // Headline and body autosize between 8sp and 18sp in 1sp steps unless overridden, e.g.
            // "autoSizeMaxTextSize": "16sp" gives a 16sp maximum.
            if ("adLayout_headline".equals(id) || "adLayout_body".equals(id)) {
                int maxSize = json.has("autoSizeMaxTextSize") 
                    ? parseSpValue(json.getString("autoSizeMaxTextSize"), 18) : 18;
                int minSize = json.has("autoSizeMinTextSize")
                    ? parseSpValue(json.getString("autoSizeMinTextSize"), 8) : 8;
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    tv, minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
                    
                tv.setEllipsize(toEllipsize(json.optString("ellipsize", "end")));
                
                // Only the headline gets a default line limit of 2; the body is unlimited unless
                // "maxLines" is given.
                if (json.has("maxLines")) {
                    tv.setMaxLines(json.getInt("maxLines"));
                } else if ("adLayout_headline".equals(id)) {
                    tv.setMaxLines(2);
                }
                
                if (json.has("textFontWeight")) {
                    // A non-numeric "textFontWeight" falls back to 400; the headline's default of
                    // 500 maps to fake bold in applyFontWeight.
                    applyFontWeight(tv, json.optInt("textFontWeight", 400));
                } else if ("adLayout_headline".equals(id)) {
                    applyFontWeight(tv, 500);
                }
                
                if (json.has("textColor")) {
                    // Color.parseColor is not wrapped here, so an invalid "textColor" throws
                    // IllegalArgumentException out of this method.
                    tv.setTextColor(Color.parseColor("#" + json.getString("textColor")));
                }
            }
            
            if ("adLayout_cta".equals(id)) {
                int maxSize = json.has("autoSizeMaxTextSize")
                    ? parseSpValue(json.getString("autoSizeMaxTextSize"), 24) : 24;
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    tv, 8, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
                // Gravity is set after the generic "gravity" key, so the call-to-action is always
                // centred whatever the JSON says.
                tv.setGravity(Gravity.CENTER);
                
                // Default label is used only when "text" is absent; default colour is white.
                if (!json.has("text")) tv.setText("Install");
                
                if (json.has("textColor")) {
                    tv.setTextColor(Color.parseColor("#" + json.getString("textColor")));
                } else {
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        }

        view.setLayoutParams(params);
        return view;
    }

    /**
     * 支持资源名称和颜色值
     */
    private static void applyBackground(Context context, View view, String background) {
        // A null value leaves the view's background unchanged.
        if (background == null) return;
        
        String bgValue = background.trim();
        
        // Any parse or lookup exception is swallowed, leaving the previous background in place.
        try {
            if (bgValue.startsWith("#")) {
                
                view.setBackgroundColor(Color.parseColor(bgValue));
            } else {
                // Without "#", a drawable with that name wins; otherwise the value is tried as a
                // colour name such as "red".
                int resId = context.getResources().getIdentifier(bgValue, "drawable", context.getPackageName());
                if (resId != 0) {
                    view.setBackgroundResource(resId);
                } else {
                    view.setBackgroundColor(Color.parseColor(bgValue));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Strips a trailing "sp" and parses an integer: "14sp" and "14" give 14, while "14.5sp", "" or
     * null give the default.
     */
    private static int parseSpValue(String value, int defaultValue) {
        if (value == null) return defaultValue;
        
        String trimmed = value.trim();
        try {
            if (trimmed.endsWith("sp")) {
                return Integer.parseInt(trimmed.substring(0, trimmed.length() - 2));
            }
            return Integer.parseInt(trimmed);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static TextUtils.TruncateAt toEllipsize(String s) {
        if (s == null) return TextUtils.TruncateAt.END;
        // Matching is case-insensitive; null or any unknown name yields END.
        switch (s.toLowerCase()) {
            case "start": return TextUtils.TruncateAt.START;
            case "middle": return TextUtils.TruncateAt.MIDDLE;
            case "marquee": return TextUtils.TruncateAt.MARQUEE;
            case "end":
            default: return TextUtils.TruncateAt.END;
        }
    }

    /**
     * Weights of 700 and up use the bold typeface, 500 to 699 use normal with fake bold, lower
     * ones use normal; fake bold is reset each time so a view can be restyled.
     */
    private static void applyFontWeight(TextView tv, int weight) {
        if (weight >= 700) {
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else if (weight >= 500) {
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            tv.getPaint().setFakeBoldText(true);
        } else {
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            tv.getPaint().setFakeBoldText(false);
        }
    }
}
