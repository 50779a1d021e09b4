/*
 * Parses a JSON tree into Node, Props and Layout records and builds Android views from it
 * depth-first, returning the root FrameLayout plus a map from assetId to view in Built. Callers
 * use build first; setupCloseButton and findAssetProps then read the same Node tree kept in Built
 * to style and time the close button. A static weak registry lets a caller attach an asset map to
 * a host view and look views up later by host and id. The blur helpers render a drawable to a
 * bitmap, blur it with RenderScript and layer it under a dark overlay as a view background; the
 * caller keeps the returned bitmap and later passes it to recycle.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a native ad view programmatically from a JSON tree:
 * { "type": "NativeAdView", "props": {...}, "children": [ ... ] }.
 */
final class JsonNativeLayout {

    // ------------------------------------------------------------------ ids

    static final String ASSET_HEADLINE = "ad_headline";
    static final String ASSET_BODY = "ad_body";
    static final String ASSET_MEDIA = "ad_media";
    static final String ASSET_ICON = "ad_icon";
    static final String ASSET_CTA = "ad_call_to_action";
    static final String ASSET_BADGE = "ad_badge";
    static final String ASSET_ADVERTISER = "ad_advertiser";
    /**
     * Id of the close button, which setupCloseButton looks up in Built.assets and in the Node
     * tree.
     */
    static final String ASSET_CLOSE = "ad_close_button";

    /**
     * Passed as the defStyleAttr argument, with null attributes, when createView constructs Button
     * and RatingBar.
     */
    private static final int STYLE_BUTTON = android.R.attr.borderlessButtonStyle;
    private static final int STYLE_RATING = android.R.attr.ratingBarStyleSmall;

    /**
     * 25 is the largest radius ScriptIntrinsicBlur accepts.
     */
    private static final float BLUR_RADIUS = 25f;
    /**
     * Alpha out of 255 for the black overlay drawn above the blurred bitmap, about 31 percent
     * opacity.
     */
    private static final int BLUR_OVERLAY_ALPHA = 80;

    // ------------------------------------------------------------------ data model

    static final class Layout {
        /**
         * width and height keep the raw JSON value: -1 and -2 are the MATCH_PARENT and
         * WRAP_CONTENT sentinels, and any other value is read as dp in applyLayoutParams. Margins
         * are dp; offsetX and offsetY are raw pixels.
         */
        final int width, height, marginTop, marginRight, marginBottom, marginLeft, gravity;
        final float weight;
        final int offsetX, offsetY;

        Layout(JSONObject o) {
            // A missing "layout" object is replaced by an empty one, so every field takes its
            // default and the view wraps its content with no margins.
            if (o == null) o = new JSONObject();
            this.width = o.optInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
            this.height = o.optInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);
            this.marginTop = o.optInt("marginTop", 0);
            this.marginRight = o.optInt("marginRight", 0);
            this.marginBottom = o.optInt("marginBottom", 0);
            this.marginLeft = o.optInt("marginLeft", 0);
            this.gravity = o.optInt("gravity", Gravity.NO_GRAVITY);
            this.weight = (float) o.optDouble("weight", 0.0);
            this.offsetX = o.optInt("offsetX", 0);
            this.offsetY = o.optInt("offsetY", 0);
        }
    }

    /**
     * One flat set of properties for every node type; applyProperties and createView read only the
     * fields that fit the view they build.
     */
    static final class Props {
        final Layout layout;
        final int paddingTop, paddingRight, paddingBottom, paddingLeft;
        final String backgroundColor;
        final int cornerRadius;
        final int textSize;
        final String textColor;
        final int typeface;
        final String text;
        final String assetId;
        final String orientation;
        final int gravity;
        final int countdownSeconds; // -1 disabled, 0 immediate X, >0 countdown
        final boolean useBlurBackground;
        final float scaleX, scaleY;
        final int maxLines;
        final String outlineColor;
        final int outlineWidth;
        final int elevation;
        final String shadowColor;
        final float shadowRadius, shadowDx, shadowDy;

        Props(JSONObject o) {
            if (o == null) o = new JSONObject();
            this.layout = new Layout(o.optJSONObject("layout"));
            JSONObject pad = o.optJSONObject("padding");
            if (pad == null) pad = new JSONObject();
            this.paddingTop = pad.optInt("top", 0);
            this.paddingRight = pad.optInt("right", 0);
            this.paddingBottom = pad.optInt("bottom", 0);
            this.paddingLeft = pad.optInt("left", 0);
            // optString returns the fallback only when the key is absent; an explicit JSON null
            // comes back as the string "null", which is why hasValue and the text colour checks
            // reject that string.
            this.backgroundColor = o.optString("backgroundColor", null);
            this.cornerRadius = o.optInt("cornerRadius", 0);
            this.textSize = o.optInt("textSize", 14);
            // Defaults to black, so every TextView and Button gets black text unless the JSON
            // gives another colour.
            this.textColor = o.optString("textColor", "#000000");
            this.typeface = o.optInt("typeface", Typeface.NORMAL);
            this.text = o.optString("text", null);
            this.assetId = o.optString("assetId", null);
            this.orientation = o.optString("orientation", "vertical");
            this.gravity = o.optInt("gravity", Gravity.NO_GRAVITY);
            this.countdownSeconds = o.optInt("countdownSeconds", -1);
            this.useBlurBackground = o.optBoolean("useBlurBackground", true);
            this.scaleX = (float) o.optDouble("scaleX", 1.0);
            this.scaleY = (float) o.optDouble("scaleY", 1.0);
            // 0 means no line limit and no ellipsis.
            this.maxLines = o.optInt("maxLines", 0);
            this.outlineColor = o.optString("outlineColor", null);
            this.outlineWidth = o.optInt("outlineWidth", 0);
            this.elevation = o.optInt("elevation", 0);
            this.shadowColor = o.optString("shadowColor", null);
            this.shadowRadius = (float) o.optDouble("shadowRadius", 0.0);
            this.shadowDx = (float) o.optDouble("shadowDx", 0.0);
            this.shadowDy = (float) o.optDouble("shadowDy", 0.0);
        }
    }

    /**
     * Parses recursively: "type" is required and getString throws when it is missing, and any
     * child that fails to parse aborts the whole build call.
     */
    static final class Node {
        final String type;
        final Props props;
        final List<Node> children = new ArrayList<>();

        Node(JSONObject o) throws Exception {
            this.type = o.getString("type");
            this.props = new Props(o.optJSONObject("props"));
            JSONArray kids = o.optJSONArray("children");
            if (kids != null) {
                for (int i = 0; i < kids.length(); i++) {
                    children.add(new Node(kids.getJSONObject(i)));
                }
            }
        }
    }

    /** Result of building: the root plus every view tagged with an assetId. */
    static final class Built {
        final Node rootNode;
        final FrameLayout root;
        final Map<String, View> assets;

        Built(Node rootNode, FrameLayout root, Map<String, View> assets) {
            this.rootNode = rootNode;
            this.root = root;
            this.assets = assets;
        }

        /**
         * Returns null for an id no built view carried.
         */
        View asset(String id) {
            return assets.get(id);
        }
    }

    // ------------------------------------------------------------------ build

    private final Activity activity;

    /**
     * Instances exist only inside build; the activity is the context for every view and the source
     * of the display density used by dp.
     */
    private JsonNativeLayout(Activity activity) {
        this.activity = activity;
    }

    /**
     * Parses the whole tree and builds every view before checking the root, so an unsupported
     * child type throws from createView first. A root of type "FrameLayout" also builds a
     * FrameLayout but is rejected because its type is not NativeAdView.
     */
    static Built build(Activity activity, String json) throws Exception {
        Node root = new Node(new JSONObject(json));
        Map<String, View> ids = new HashMap<>();
        JsonNativeLayout builder = new JsonNativeLayout(activity);
        View built = builder.buildNode(root, ids);
        if (!"NativeAdView".equals(root.type) || !(built instanceof FrameLayout)) {
            throw new IllegalArgumentException(
                    "Root view in JSON must be of type NativeAdView");
        }
        return new Built(root, (FrameLayout) built, ids);
    }

    // weak registry of asset maps, keyed by their host view; the asset views are held weakly too,
    // since they hold their host through their parents and would keep the key alive
    private static final WeakHashMap<View, Map<String, WeakReference<View>>> ASSETS_BY_HOST = new WeakHashMap<>();

    /**
     * A second call for the same host replaces its earlier map; a null host is ignored, while
     * assets must be non-null.
     */
    static void registerAssets(View host, Map<String, View> assets) {
        if (host != null) {
            Map<String, WeakReference<View>> weak = new HashMap<>();
            for (Map.Entry<String, View> e : assets.entrySet()) {
                weak.put(e.getKey(), new WeakReference<>(e.getValue()));
            }
            ASSETS_BY_HOST.put(host, weak);
        }
    }

    /**
     * Returns null when the host is null or unregistered, when the id is absent, or when the asset
     * view has been collected.
     */
    static View findAsset(View host, String assetId) {
        Map<String, WeakReference<View>> assets = host == null ? null : ASSETS_BY_HOST.get(host);
        WeakReference<View> asset = assets == null ? null : assets.get(assetId);
        return asset == null ? null : asset.get();
    }

    /**
     * Builds depth-first. Each asset view gets a fresh generated id; with duplicate assetIds the
     * map keeps the last view built, since put overwrites.
     */
    private View buildNode(Node node, Map<String, View> ids) {
        View view = createView(node.type, node.props);
        if (node.props.assetId != null) {
            view.setId(View.generateViewId());
            ids.put(node.props.assetId, view);
        }
        applyProperties(view, node.props);

        // The root has no parent here to set its params, so it gets FrameLayout params directly;
        // every other node gets params from its parent's loop below.
        if ("NativeAdView".equals(node.type)) {
            applyLayoutParams(view, node.props.layout, FrameLayout.class);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (Node child : node.children) {
                View childView = buildNode(child, ids);
                group.addView(childView);
                // Runs after addView so these params replace the defaults addView created; the
                // parent's class picks LinearLayout or FrameLayout params.
                applyLayoutParams(childView, child.props.layout, group.getClass());
            }
        }
        return view;
    }

    /**
     * NativeAdView and MediaView are plain FrameLayouts. Any orientation other than "horizontal"
     * (any case) gives a vertical LinearLayout, and an unknown type throws, aborting build.
     */
    private View createView(String type, Props props) {
        switch (type) {
            case "NativeAdView":
            case "FrameLayout":
            case "MediaView":
                return new FrameLayout(activity);
            case "LinearLayout": {
                LinearLayout ll = new LinearLayout(activity);
                ll.setOrientation("horizontal".equalsIgnoreCase(props.orientation)
                        ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                ll.setGravity(props.gravity);
                return ll;
            }
            case "TextView":
                return new TextView(activity);
            case "ImageView":
                return new ImageView(activity);
            case "Button":
                return new Button(activity, null, STYLE_BUTTON);
            case "RatingBar":
                return new RatingBar(activity, null, STYLE_RATING);
            default:
                throw new IllegalArgumentException("Unsupported view type: " + type);
        }
    }

    private void applyProperties(View v, Props p) {
        // Padding values are dp, converted and truncated to pixels by dp.
        v.setPadding(dp(p.paddingLeft), dp(p.paddingTop), dp(p.paddingRight), dp(p.paddingBottom));

        boolean hasFill = hasValue(p.backgroundColor);
        boolean hasStroke = hasValue(p.outlineColor) && p.outlineWidth > 0;
        // A shape is built whenever any fill, corner or stroke is given; for example cornerRadius
        // 8 with no colour gives a transparent rounded shape, and clipToOutline then clips
        // children such as media to the rounded corners.
        if (hasFill || p.cornerRadius > 0 || hasStroke) {
            try {
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(hasFill ? parseColor(p.backgroundColor) : Color.TRANSPARENT);
                bg.setCornerRadius(dp(p.cornerRadius));
                if (hasStroke) {
                    bg.setStroke(dp(p.outlineWidth), parseColor(p.outlineColor));
                }
                v.setBackground(bg);
                if (p.cornerRadius > 0) {
                    v.setClipToOutline(true);
                }
            } catch (Exception e) {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            // Explicitly transparent so a styled view such as the borderless Button shows no style
            // background.
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        if (p.elevation > 0) {
            v.setElevation(dp(p.elevation));
            if (v.getBackground() == null) {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Outline shadow colours exist only from API 28; an unparsable shadowColor is ignored
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasValue(p.shadowColor)) {
            try {
                int shadow = parseColor(p.shadowColor);
                v.setOutlineSpotShadowColor(shadow);
                v.setOutlineAmbientShadowColor(shadow);
            } catch (Exception ignored) {
            }
        }

        if (p.scaleX != 1f || p.scaleY != 1f) {
            v.setScaleX(p.scaleX);
            v.setScaleY(p.scaleY);
        }

        // Button extends TextView, so buttons take this text styling too.
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // The one-argument setTextSize reads the value as sp.
            if (p.textSize > 0) tv.setTextSize(p.textSize);
            // leave the default color when the value is blank or "null"
            if (p.textColor != null && !p.textColor.trim().isEmpty() && !"null".equals(p.textColor)) {
                try {
                    tv.setTextColor(parseColor(p.textColor));
                } catch (Exception e) {
                    // An unparsable text colour falls back to white rather than the default.
                    tv.setTextColor(Color.WHITE);
                }
            }
            // shadowColor feeds both the outline shadow above and this text shadow; without it, or
            // if it fails to parse, the text shadow is black.
            if (p.shadowRadius > 0f) {
                int color;
                if (hasValue(p.shadowColor)) {
                    try {
                        color = parseColor(p.shadowColor);
                    } catch (Exception e) {
                        color = Color.BLACK;
                    }
                } else {
                    color = Color.BLACK;
                }
                tv.setShadowLayer(p.shadowRadius, p.shadowDx, p.shadowDy, color);
            }
            // Style comes from the Typeface constants (0 normal, 1 bold, 2 italic, 3 bold italic)
            // on the default family.
            tv.setTypeface(null, p.typeface);
            if (p.text != null) {
                tv.setText(p.text);
            }
            if (p.maxLines > 0) {
                tv.setMaxLines(p.maxLines);
                tv.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    /**
     * Treats null, blank and the literal string "null" as no value.
     */
    private static boolean hasValue(String c) {
        return c != null && !c.trim().isEmpty() && !"null".equals(c);
    }

    /**
     * Adds a missing "#", then reorders: "ff0000" becomes "#FFff0000", opaque red, and the
     * 9-character "#11223344" is read as RRGGBBAA and passed on as "#44112233". Throws for null or
     * empty input, and Color.parseColor throws for strings it cannot read.
     */
    static int parseColor(String color) {
        if (color == null || color.isEmpty()) {
            throw new IllegalArgumentException("Color string is null or empty");
        }
        String c = color.trim();
        if (!c.startsWith("#")) {
            c = "#" + c;
        }
        if (c.length() == 7) {
            // #RRGGBB -> opaque
            return Color.parseColor("#FF" + c.substring(1));
        }
        if (c.length() == 9) {
            // #RRGGBBAA -> Android expects #AARRGGBB (alpha first)
            String rgb = c.substring(1, 7);
            String alpha = c.substring(7, 9);
            return Color.parseColor("#" + alpha + rgb);
        }
        // anything else (named colors, etc.) -> let Color.parseColor handle it
        return Color.parseColor(c);
    }

    /**
     * Applies layout params matching the parent type (LinearLayout / FrameLayout /
     * other). In a FrameLayout, positive offsets are used as raw pixel left/top
     * margins instead of the dp margins; with no offsets the dp margins are applied.
     */
    private void applyLayoutParams(View v, Layout l, Class<?> parentClass) {
        // Sentinels pass through unchanged and other values become pixels: width 100 at density
        // 2.0 gives 200 px, and width 0 gives 0 px, which a LinearLayout weight can then fill.
        int w = l.width == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT
                : (l.width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT
                : dp(l.width));
        int h = l.height == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT
                : (l.height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT
                : dp(l.height));

        ViewGroup.MarginLayoutParams lp;
        // isAssignableFrom lets subclasses of LinearLayout and FrameLayout take the matching
        // params.
        if (LinearLayout.class.isAssignableFrom(parentClass)) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
            llp.gravity = l.gravity;
            llp.weight = l.weight;
            lp = llp;
        } else if (FrameLayout.class.isAssignableFrom(parentClass)) {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, h);
            flp.gravity = l.gravity;
            // Any positive offset switches to raw pixels and drops the dp margins: offsetX 10 with
            // offsetY 0 gives leftMargin 10 px, topMargin 0 and no right or bottom margin.
            if (l.offsetX > 0 || l.offsetY > 0) {
                flp.leftMargin = l.offsetX;
                flp.topMargin = l.offsetY;
            } else {
                flp.leftMargin = dp(l.marginLeft);
                flp.topMargin = dp(l.marginTop);
                flp.rightMargin = dp(l.marginRight);
                flp.bottomMargin = dp(l.marginBottom);
            }
            lp = flp;
        } else {
            lp = new ViewGroup.MarginLayoutParams(w, h);
        }
        // lp is always a MarginLayoutParams, so this depends only on both offsets being zero; it
        // then sets dp margins for every parent type, including the generic branch. A nonzero
        // offset under a LinearLayout or generic parent leaves all margins at zero.
        if (lp instanceof ViewGroup.MarginLayoutParams
                && l.offsetX == 0 && l.offsetY == 0) {
            lp.setMargins(dp(l.marginLeft), dp(l.marginTop), dp(l.marginRight), dp(l.marginBottom));
        }
        v.setLayoutParams(lp);
    }

    private int dp(int value) {
        // Truncates toward zero: 3 dp at density 1.5 gives 4.5, stored as 4 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    // ------------------------------------------------------------------ helpers

    /** Searches the JSON tree for the props of the view carrying {@code assetId}. */
    static Props findAssetProps(Node node, String assetId) {
        // Pre-order search: a node is checked before its children, so the first match in document
        // order wins, and null means no node carries the id.
        if (node.props.assetId != null && node.props.assetId.equals(assetId)) {
            return node.props;
        }
        for (Node child : node.children) {
            Props found = findAssetProps(child, assetId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Wires the ad_close_button asset: click listener, style (color/typeface) and the
     * countdown behaviour. Returns the countdown timer (or null) so the caller can
     * cancel it.
     */
    static CountDownTimer setupCloseButton(Built built, View.OnClickListener onClose) {
        // Without a close-button asset nothing is wired and no timer is returned.
        View btn = built.asset(ASSET_CLOSE);
        if (btn == null) return null;

        // The listener is set before the visibility checks, so it stays attached even when the
        // button is later hidden.
        btn.setOnClickListener(onClose);

        // Reapplies the close button's own text colour, white if unparsable; typeface is set only
        // for styles above normal.
        Props p = findAssetProps(built.rootNode, ASSET_CLOSE);
        if (btn instanceof Button && p != null) {
            Button b = (Button) btn;
            if (p.textColor != null && !p.textColor.trim().isEmpty() && !"null".equals(p.textColor)) {
                try {
                    b.setTextColor(parseColor(p.textColor));
                } catch (Exception e) {
                    b.setTextColor(Color.WHITE);
                }
            }
            if (p.typeface > 0) {
                b.setTypeface(null, p.typeface);
            }
        }

        // The countdown comes from the root node's props, not the button's: -1 (the default) or
        // any negative value hides the button, 0 shows it at once, and a positive value counts
        // down.
        int delay = built.rootNode.props.countdownSeconds;
        if (delay < 0) {
            btn.setVisibility(View.GONE);
            return null;
        }
        btn.setVisibility(View.VISIBLE);
        // A close view that is not a Button is shown immediately with no countdown.
        if (!(btn instanceof Button)) {
            return null;
        }
        Button b = (Button) btn;
        if (delay == 0) {
            // With no delay, the button's JSON text is used, or "X" if it has none.
            b.setText(p != null && p.text != null ? p.text : "X");
            b.setEnabled(true);
            return null;
        }

        b.setEnabled(false);
        // Ticks once per second over delay seconds, showing the whole seconds left with the
        // remainder dropped, e.g. 2300 ms shows "2"; onFinish always shows "X", ignoring the JSON
        // text, and enables the button. The caller must cancel the returned timer to stop these
        // callbacks.
        CountDownTimer timer = new CountDownTimer(delay * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                b.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                b.setText("X");
                b.setEnabled(true);
            }
        };
        timer.start();
        return timer;
    }

    // ------------------------------------------------------------------ blur

    /**
     * Applies a blurred copy of {@code source} as the background of {@code target},
     * over a base color and under a translucent black overlay. Returns the blurred
     * bitmap (the caller should recycle it) or null when not applicable.
     */
    static Bitmap applyBlurBackground(Context context, View target, Drawable source,
            String colorHex) {
        // A null source leaves the background untouched and returns null.
        if (source == null) return null;
        try {
            Bitmap bitmap = drawableToBitmap(source);
            if (bitmap == null) return null;
            Bitmap blurred = blur(context, bitmap);
            if (blurred == null) return null;

            Drawable base;
            // Missing or unparsable base colours fall back to black beneath the blurred image.
            if (hasValue(colorHex)) {
                try {
                    base = new ColorDrawable(parseColor(colorHex));
                } catch (Exception e) {
                    base = new ColorDrawable(Color.BLACK);
                }
            } else {
                base = new ColorDrawable(Color.BLACK);
            }

            Drawable overlay = new ColorDrawable(Color.argb(BLUR_OVERLAY_ALPHA, 0, 0, 0));
            // Layers draw bottom to top: the base colour, the blurred bitmap stretched to the view
            // bounds, then the translucent black overlay.
            LayerDrawable layer = new LayerDrawable(new Drawable[]{
                    base, new BitmapDrawable(context.getResources(), blurred), overlay});
            target.setBackground(layer);
            return blurred;
        } catch (Throwable t) {
            AarBridge.error("dat nen mo loi", t);
            return null;
        }
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            // Drawables with no intrinsic size, such as a ColorDrawable, report -1, so the bitmap
            // falls back to 1x1 px.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
            drawable.draw(c);
            return bmp;
        } catch (Exception e) {
            AarBridge.error("doi drawable sang bitmap loi", e);
            return null;
        }
    }

    private static Bitmap blur(Context context, Bitmap source) {
        try {
            // Blurs a mutable copy so the input bitmap is left as it was; U8_4 matches the
            // ARGB_8888 bitmaps drawableToBitmap creates.
            Bitmap dest = source.copy(source.getConfig(), true);
            RenderScript rs = RenderScript.create(context);
            Allocation in = Allocation.createFromBitmap(rs, dest);
            Allocation out = Allocation.createTyped(rs, in.getType());
            ScriptIntrinsicBlur blurScript =
                    ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blurScript.setRadius(BLUR_RADIUS);
            blurScript.setInput(in);
            blurScript.forEach(out);
            out.copyTo(dest);

            in.destroy();
            out.destroy();
            blurScript.destroy();
            rs.destroy();
            return dest;
        } catch (Exception e) {
            AarBridge.error("blur anh loi", e);
            // On failure the unblurred input bitmap itself is returned, so the background still
            // shows the image.
            return source;
        }
    }

    static void recycle(Bitmap bitmap) {
        // Null and already-recycled bitmaps are skipped, so a second call on the same bitmap has
        // no further effect.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
