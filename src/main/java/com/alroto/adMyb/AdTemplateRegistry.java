/*
 * Resolves template ids to a NativeAdView, either by inflating one of six built-in layout
 * resources or by building a view tree from a JSON array registered at runtime. Built-in ids take
 * precedence, so JSON registered under ids 0 to 5 is never used by getLayoutView. A JSON template
 * becomes a full-size NativeAdView holding one RelativeRectLayout, with one child per array
 * element built by TemplateInflater. Unknown ids fall back to the small square layout in
 * getLayoutView but to the extra-small one in getLayoutRes.
 */
package com.alroto.adMyb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTemplateRegistry {

    public static final int Small_Square = 0;
    public static final int Medium_Square = 1;
    public static final int Small_Landscape = 2;
    public static final int Medium_Portrait = 3;
    public static final int ExtraSmall_Square = 4;
    public static final int Bait = 5;

    private static final Map<Integer, Integer> TEMPLATE_MAP = new HashMap<>();

    static {
        TEMPLATE_MAP.put(Small_Square, R.layout.template_square_s);
        TEMPLATE_MAP.put(Medium_Square, R.layout.template_square_m);
        TEMPLATE_MAP.put(Small_Landscape, R.layout.template_landscape_s);
        TEMPLATE_MAP.put(Medium_Portrait, R.layout.template_portrait_m);

        TEMPLATE_MAP.put(ExtraSmall_Square, R.layout.template_square_xs);
        TEMPLATE_MAP.put(Bait, R.layout.template_bait);
    }


    /**
     * An id with no entry, for example 9, gives template_square_xs, while getLayoutView falls back
     * to template_square_s for that same id.
     */
    public static int getLayoutRes(int templateId) {
        return TEMPLATE_MAP.getOrDefault(templateId, R.layout.template_square_xs);
    }


    /**
     * Filled only through RegisterTemplate; registering an id again replaces the earlier
     * definition.
     */
    private static final Map<Integer, JSONArray> TEMPLATE_JSON = new HashMap<>();

    public static NativeAdView getLayoutView(Context ctx, int templateId) throws JSONException {
        Integer res = TEMPLATE_MAP.get(templateId);
        if (res != null) {
            // The cast requires the layout's root element to be a NativeAdView, otherwise a
            // ClassCastException reaches the caller. Inflating with a null parent means the root's
            // XML layout params are not applied.
            return (NativeAdView) View.inflate(ctx, res, null);
        }

        JSONArray tpl = TEMPLATE_JSON.get(templateId);
        if (tpl != null) {
            NativeAdView root = new NativeAdView(ctx);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


            RelativeRectLayout inner = new RelativeRectLayout(ctx);
            root.addView(inner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Children are added in array order; an element that is not a JSON object throws
            // JSONException and no view is returned.
            for (int i = 0; i < tpl.length(); i++) {
                JSONObject viewCfg = tpl.getJSONObject(i);
                View child = TemplateInflater.createViewFromJson(ctx, viewCfg);
                inner.addView(child);
            }
            return root;
        }
        return (NativeAdView) View.inflate(ctx, R.layout.template_square_s, null);
    }

    /**
     * Must run before a wrapper is first rented with this id, since AdPool inflates each wrapper's
     * template only once.
     */
    public static void RegisterTemplate(int templateId, JSONArray templateDef) {
        TEMPLATE_JSON.put(templateId, templateDef);
    }
    public static JSONArray getTemplateJson(int templateId) {
        return TEMPLATE_JSON.get(templateId);
    }


    /**
     * Builds the same tree as the JSON branch of getLayoutView but has no null check, so a
     * template must be registered for templateId or tpl.length() throws NullPointerException.
     */
    private static NativeAdView getTemplate(Context ctx, int templateId) throws JSONException{
        JSONArray tpl = getTemplateJson(templateId);
        NativeAdView root = new NativeAdView(ctx);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        RelativeRectLayout inner = new RelativeRectLayout(ctx);
        root.addView(inner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        for (int i = 0; i < tpl.length(); i++) {
            JSONObject viewCfg = tpl.getJSONObject(i);
            View child = TemplateInflater.createViewFromJson(ctx, viewCfg);
            inner.addView(child);
        }
        return root;
    }

}
