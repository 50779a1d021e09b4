/*
 * Shows an already loaded AdMob native ad full screen, building its view tree at runtime from a
 * JSON layout description passed in the launching intent. onCreate hides the system bars and reads
 * the ad unit name, layout JSON and placement. renderAd then takes the ad from AdmobManager,
 * builds the views recursively through buildViewFromNode, binds the ad assets by their assetId and
 * sets up the close button. An optional blurred copy of the ad image is prepared before the tree
 * is built and layered behind it afterwards. Back keys, moveTaskToBack and finish are intercepted,
 * and finish only goes through once allowFinish has been set by the close button or by a failed
 * render. OnAdDisplay and OnAdDismissed events go to UnityCallbackBridge when the ad is shown and
 * when the activity is destroyed.
 */
package com.b100.ads.admob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance shows one ad; its state lives in fields set once during onCreate and renderAd and
 * released in onDestroy.
 */
public class FullScreenAdmobNativeAdActivity extends Activity {
    /**
     * Key used to fetch the loaded ad from the native ad manager; a null value makes renderAd
     * close the screen at once.
     */
    private String adUnitName;
    /**
     * JSON layout tree read from the intent and parsed by renderAd into AdLayout.ViewNode objects.
     */
    private String layoutJson;
    /**
     * Placement label reported in both callbacks; it defaults to "Unknown" when the extra is
     * missing or empty.
     */
    private String placement;
    /**
     * The window's content frame; renderAd removes the placeholder from it and adds the
     * NativeAdView root in its place.
     */
    private FrameLayout container;
    /**
     * Set only when the close view is a Button with a positive countdown; onDestroy cancels it so
     * its callbacks stop touching the button.
     */
    private CountDownTimer countDownTimer;
    /**
     * Filled before the layout is built and drawn behind it by applyBlurredBackground; it stays
     * null when blur is off or loading fails, and onDestroy recycles it.
     */
    private Bitmap backgroundBitmap;  // Store blurred background bitmap
    private NativeAd nativeAd;  // Store nativeAd reference
    /**
     * Gate read by the overridden finish; each path in this class that means to close sets it to
     * true right before calling finish, and any finish call made while it is false is ignored.
     */
    private boolean allowFinish = false;  // Flag to allow finish() when close button is clicked

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("FullScreenAdmobNativeAdActivity onCreate START");

        // Hide system UI (status bar and navigation bar) using modern Android API
        hideSystemUI();

        // A content view must exist before android.R.id.content can be looked up; renderAd throws
        // this empty frame away through removeAllViews.
        setContentView(new FrameLayout(this)); // Placeholder
        container = getWindow().getDecorView().findViewById(android.R.id.content);

        // Get ad parameters from intent
        adUnitName = getIntent().getStringExtra("adUnitName");
        layoutJson = getIntent().getStringExtra("layoutJson");
        placement = getIntent().getStringExtra("placement");
        if (placement == null || placement.isEmpty()) {
            placement = "Unknown";
        }

        LogUtil.d("FullScreenAdmobNativeAdActivity onCreate: adUnitName=" + adUnitName + ", placement=" + placement);

        // Any failure while parsing the JSON, building views or binding assets lands here,
        // including an unsupported view type or a view of the wrong class for an asset.
        // allowFinish must be set first, or the overridden finish would ignore the call.
        try {
            renderAd();
        } catch (Exception e) {
            LogUtil.e("Error in FullScreenAdmobNativeAdActivity: " + e.getMessage(), e);
            allowFinish = true;
            finish();
        }
    }

    @SuppressLint({"SetTextI18n", "MissingInflatedId"})
    private void renderAd() throws Exception {
        // Both values are required; without them the activity closes at once, and onDestroy still
        // sends OnAdDismissed although OnAdDisplay was never sent.
        if (adUnitName == null || layoutJson == null) {
            LogUtil.e("Invalid parameters for fullscreen ad", null);
            allowFinish = true;
            finish();
            return;
        }

        // The ad must already be loaded and held by the native ad manager under this name; this
        // activity never loads ads itself.
        nativeAd = AdmobManager.getInstance().getNativeAdManager().getAd(adUnitName);
        if (nativeAd == null) {
            LogUtil.e("Native ad not found for adUnitName: " + adUnitName, null);
            allowFinish = true;
            finish();
            return;
        }

        // JSON parse errors thrown here propagate to onCreate, which closes the activity.
        AdLayout.ViewNode rootNode = new AdLayout.ViewNode(new JSONObject(layoutJson));
        // Collects each view whose node has an assetId, keyed by that id; a later node with the
        // same assetId replaces an earlier one, so only the last is bound.
        Map<String, View> referenceViews = new HashMap<>();

        LogUtil.d("Building fullscreen ad view from node, type: " + rootNode.type);


        // Load and blur background image if enabled (before building layout)
        if (rootNode.props.useBlurBackground) {
            LogUtil.d("Blur background is enabled for adUnitName: " + adUnitName);
            // The bitmap is only prepared here; it cannot be drawn until the NativeAdView exists,
            // so applyBlurredBackground runs after the view is attached.
            loadAndSetBackgroundImage(nativeAd);
        }

        View rootView = buildViewFromNode(rootNode, referenceViews);

        // The root must be a NativeAdView because the asset views are registered on it and
        // setNativeAd is called on it.
        if (!(rootView instanceof NativeAdView)) {
            throw new IllegalArgumentException("Root view in JSON must be of type NativeAdView");
        }

        NativeAdView nativeAdView = (NativeAdView) rootView;
        // Binding must follow the full build so that every asset view is already in
        // referenceViews.
        populateNativeAdView(nativeAd, nativeAdView, referenceViews);
        handleCloseButton(referenceViews, rootNode.props.countdownSeconds);

        // Drops the placeholder frame; the match-parent params passed to addView replace whatever
        // layout params buildViewFromNode gave the root.
        container.removeAllViews();
        container.addView(nativeAdView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Apply blurred background with color transitions
        applyBlurredBackground(nativeAdView, rootNode.props.backgroundColor);

        LogUtil.d("Successfully rendered fullscreen ad for adUnitName: " + adUnitName);

        // Send OnAdDisplay callback when ad is displayed
        try {
            // Sent only after the view tree is attached; a failure here is logged and does not
            // close the ad.
            JSONObject eventData = new JSONObject();
            eventData.put("AdProvider", "Admob");
            eventData.put("AdType", "Native");
            eventData.put("AdUnitName", adUnitName);
            eventData.put("Placement", placement);
            UnityCallbackBridge.send("OnAdDisplay", eventData);
            LogUtil.d("Sent OnAdDisplay callback for fullscreen ad: " + adUnitName + ", placement=" + placement);
        } catch (Exception e) {
            LogUtil.e("Failed to send OnAdDisplay callback: " + e.getMessage(), e);
        }
    }

    /**
     * Load image from native ad and blur it
     */
    private void loadAndSetBackgroundImage(NativeAd nativeAd) {
        // Both a missing image and a failed blur leave backgroundBitmap null, which makes
        // applyBlurredBackground do nothing, so the ad still shows without the blur.
        try {
            LogUtil.d("Loading and setting background image for fullscreen ad");

            // Get bitmap from native ad image assets
            Bitmap bitmap = ImageBlurUtil.getNativeAdBitmap(this, nativeAd);
            if (bitmap == null) {
                LogUtil.d("No image found in native ad");
                return;
            }

            LogUtil.d("Original bitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight());

            // Blur image
            Bitmap blurredBitmap = ImageBlurUtil.blurBitmap(this, bitmap);

            if (blurredBitmap == null) {
                LogUtil.e("Failed to blur bitmap", null);
                return;
            }

            // Store blurred bitmap - will be set as background after layout is built
            backgroundBitmap = blurredBitmap;
            LogUtil.d("Background image loaded and blurred successfully");
        } catch (Exception e) {
            LogUtil.e("Error loading background image: " + e.getMessage(), e);
        }
    }

    /**
     * Apply blurred background with color transitions on top
     * Order: backgroundColor (bottom) -> blurred image -> overlay (top)
     */
    private void applyBlurredBackground(NativeAdView nativeAdView, String backgroundColor) {
        try {
            // Nothing to layer when blur was off or the image could not be loaded, so the
            // background from applyProperties stays.
            if (backgroundBitmap == null) {
                return;
            }

            // Create background drawable from blurred bitmap
            android.graphics.drawable.Drawable imageDrawable =
                    new android.graphics.drawable.BitmapDrawable(getResources(), backgroundBitmap);

            // Create semi-transparent overlay
            android.graphics.drawable.Drawable overlayDrawable = ImageBlurUtil.createSemiTransparentOverlay();

            // Determine base color (backgroundColor layer)
            android.graphics.drawable.Drawable baseColorDrawable;

            // The text "null" counts as no color, matching the checks in applyProperties; the
            // black base then shows through any transparent parts of the blurred image.
            if (backgroundColor == null || backgroundColor.trim().isEmpty() || "null".equals(backgroundColor)) {
                // No backgroundColor: use black
                baseColorDrawable = new android.graphics.drawable.ColorDrawable(Color.BLACK);
            } else {
                // Parse backgroundColor
                try {
                    // parseColor accepts only #RRGGBB or #RRGGBBAA, with or without the leading #;
                    // anything else throws and black is used instead.
                    int backgroundColorInt = parseColor(backgroundColor);
                    baseColorDrawable = new android.graphics.drawable.ColorDrawable(backgroundColorInt);
                } catch (Exception e) {
                    LogUtil.e("Invalid backgroundColor: " + backgroundColor, e);
                    // If parsing fails, use black as fallback
                    baseColorDrawable = new android.graphics.drawable.ColorDrawable(Color.BLACK);
                }
            }

            // Create LayerDrawable with 3 layers: backgroundColor (bottom) -> blurred image -> overlay (top)
            if (overlayDrawable != null) {
                // LayerDrawable paints its array in index order, so the first entry is drawn first
                // and ends up at the bottom.
                android.graphics.drawable.LayerDrawable layerDrawable =
                        new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{
                                baseColorDrawable,    // Layer 0: backgroundColor or black fallback (bottom)
                                imageDrawable,        // Layer 1: blurred image
                                overlayDrawable       // Layer 2: semi-transparent overlay (top)
                        });
                nativeAdView.setBackground(layerDrawable);
                LogUtil.d("3-layer background applied");
            } else {
                // If overlay creation failed, use backgroundColor -> blurred image
                android.graphics.drawable.LayerDrawable layerDrawable =
                        new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{
                                baseColorDrawable,    // Layer 0: backgroundColor or black fallback (bottom)
                                imageDrawable         // Layer 1: blurred image
                        });
                nativeAdView.setBackground(layerDrawable);
                LogUtil.d("2-layer background applied");
            }
        } catch (Exception e) {
            LogUtil.e("Error applying background: " + e.getMessage(), e);
            // Don't apply fallback - let blurred image fill the screen
        }
    }

    /**
     * Builds depth-first: the view for this node is created and styled, then each child is built,
     * added, and given layout params whose type matches this view's class, so a child's margins
     * and gravity depend on its parent's container type.
     */
    private View buildViewFromNode(AdLayout.ViewNode node, Map<String, View> referenceViews) throws Exception {
        LogUtil.d("Building view: " + node.type + ", assetId: " + node.props.assetId);
        View view = createViewByType(node.type, node.props);
        // Only views with an assetId get a generated id and enter the map; others are laid out but
        // never bound to ad data.
        if (node.props.assetId != null) {
            view.setId(View.generateViewId());
            referenceViews.put(node.props.assetId, view);
        }

        applyProperties(view, node.props);

        // Setup layout params based on parent type
        if (node.type.equals("NativeAdView")) {
            // The root has no parent in the tree, so it gets FrameLayout params here; renderAd
            // later replaces them when adding it to the content frame.
            applyLayoutParams(view, node.props.layout, FrameLayout.class);
        }

        // Children under a node whose view is not a ViewGroup, such as a TextView, are ignored
        // without an error.
        if (view instanceof ViewGroup && node.children != null) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (AdLayout.ViewNode child : node.children) {
                View childView = buildViewFromNode(child, referenceViews);
                // addView comes first and applyLayoutParams then sets the final params using the
                // parent's runtime class, so a NativeAdView parent, being a FrameLayout subclass,
                // yields FrameLayout params.
                viewGroup.addView(childView);
                applyLayoutParams(childView, child.props.layout, viewGroup.getClass());
            }
        }
        return view;
    }

    private View createViewByType(String type, AdLayout.Props props) {
        // Type names must match exactly and are case-sensitive; any other name throws, which ends
        // with the activity closing.
        switch (type) {
            case "LinearLayout":
                LinearLayout linearLayout = new LinearLayout(this);
                // Any orientation other than "horizontal" (case ignored), including null, gives a
                // vertical layout.
                linearLayout.setOrientation("horizontal".equalsIgnoreCase(props.orientation) ?
                        LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                linearLayout.setGravity(props.gravity);
                return linearLayout;
            case "FrameLayout":
                return new FrameLayout(this);
            case "NativeAdView":
                return new NativeAdView(this);
            case "TextView":
                return new TextView(this);
            case "ImageView":
                return new ImageView(this);
            case "Button":
                // Built with the borderless style, so the button has no default framed look; its
                // appearance comes from the JSON properties.
                return new Button(this, null, android.R.attr.borderlessButtonStyle);
            case "RatingBar":
                // Small rating bar style; no asset id in populateNativeAdView binds a RatingBar to
                // ad data.
                return new RatingBar(this, null, android.R.attr.ratingBarStyleSmall);
            case "MediaView":
                return new MediaView(this);
            default:
                throw new IllegalArgumentException("Unsupported view type: " + type);
        }
    }

    /**
     * Applies padding, background, outline, elevation, shadow and scale to every view, then text
     * settings to TextView and its subclasses such as Button; sizes are in dp and go through
     * dpToPx.
     */
    private void applyProperties(View view, AdLayout.Props props) {
        // Set padding
        view.setPadding(
                dpToPx(props.padding.left),
                dpToPx(props.padding.top),
                dpToPx(props.padding.right),
                dpToPx(props.padding.bottom)
        );
        // Set background color, outline, and corner radius
        boolean hasBackgroundColor = props.backgroundColor != null &&
                !props.backgroundColor.trim().isEmpty() &&
                !"null".equals(props.backgroundColor);
        boolean hasOutline = props.outlineColor != null &&
                !props.outlineColor.trim().isEmpty() &&
                !"null".equals(props.outlineColor) &&
                props.outlineWidth > 0;

        // A GradientDrawable is built whenever a fill, a rounded corner or an outline is wanted;
        // with only a corner radius the fill is transparent. Example: cornerRadius 8 with outline
        // "#FF0000" width 1 at density 2 gives a 16 px radius and a 2 px red stroke over a
        // transparent fill.
        if (hasBackgroundColor || props.cornerRadius > 0 || hasOutline) {
            try {
                android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
                int color = hasBackgroundColor ? parseColor(props.backgroundColor) : Color.TRANSPARENT;
                drawable.setColor(color);
                drawable.setCornerRadius(dpToPx(props.cornerRadius));
                if (hasOutline) {
                    int outlineColor = parseColor(props.outlineColor);
                    drawable.setStroke(dpToPx(props.outlineWidth), outlineColor);
                }
                view.setBackground(drawable);
                // Clipping to the outline makes children, such as a media view, follow the
                // drawable's rounded corners.
                if (props.cornerRadius > 0) {
                    view.setClipToOutline(true);
                }
            } catch (Exception e) {
                // A bad color in either the fill or the outline drops the whole drawable and
                // leaves a plain transparent background.
                LogUtil.e("Invalid background/outline properties", e);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        // Set elevation (actual view property)
        if (props.elevation > 0) {
            view.setElevation(dpToPx(props.elevation));
            // setElevation() requires background to show shadow
            if (view.getBackground() == null) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Set shadow color (API 28+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Outline shadow colors exist only on API 28 and above, so older devices keep the
            // default shadow; the same shadowColor is reused below for text shadows.
            if (props.shadowColor != null && !props.shadowColor.isEmpty() && !"null".equals(props.shadowColor)) {
                try {
                    int shadowColor = parseColor(props.shadowColor);
                    view.setOutlineSpotShadowColor(shadowColor);
                    view.setOutlineAmbientShadowColor(shadowColor);
                } catch (Exception e) {
                    // Ignore invalid shadow color
                }
            }
        }
        // Apply scale (native Android support)
        if (props.scaleX != 1.0f || props.scaleY != 1.0f) {
            // Skipped at the default 1.0; scaling only changes how the view is drawn, not the
            // space it takes in layout.
            view.setScaleX(props.scaleX);
            view.setScaleY(props.scaleY);
        }
        // Apply TextView-specific properties
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (props.textSize > 0) {
                // setTextSize with a float reads the value as sp.
                textView.setTextSize(props.textSize);
            }
            // An invalid text color falls back to white, while a missing one keeps the platform
            // default.
            if (props.textColor != null && !props.textColor.trim().isEmpty() && !props.textColor.equals("null")) {
                try {
                    textView.setTextColor(parseColor(props.textColor));
                } catch (Exception e) {
                    LogUtil.e("Invalid textColor: '" + props.textColor + "'", e);
                    textView.setTextColor(Color.WHITE);
                }
            }
            // Apply shadow color (TextView text shadow)
            if (props.shadowRadius > 0) {
                // A text shadow needs a positive radius; its color is black when shadowColor is
                // missing or cannot be parsed, and the offsets are passed as given.
                int shadowColorInt = Color.BLACK;
                if (props.shadowColor != null && !props.shadowColor.isEmpty() && !"null".equals(props.shadowColor)) {
                    try {
                        shadowColorInt = parseColor(props.shadowColor);
                    } catch (Exception e) {
                        // Use default if parsing fails
                    }
                }
                textView.setShadowLayer(props.shadowRadius, props.shadowDx, props.shadowDy, shadowColorInt);
            }
            // Always applied; a null typeface with a style picks the default font family in that
            // style.
            textView.setTypeface(null, props.typeface);

            // Static text from JSON; for asset views populateNativeAdView later overwrites it with
            // ad data.
            if (props.text != null) {
                textView.setText(props.text);
            }
            if (props.maxLines > 0) {
                // Text longer than maxLines is cut and ends with an ellipsis.
                textView.setMaxLines(props.maxLines);
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    /**
     * Takes web-style colors with alpha last and converts them for Color.parseColor, which expects
     * alpha first. Example: "FF000080" becomes "#FF000080", is split into red FF, green 00, blue
     * 00 and alpha 80, and is rebuilt as "#80FF0000", a half-transparent red.
     */
    private int parseColor(String color) {
        // Validate input
        if (color == null || color.isEmpty()) {
            throw new IllegalArgumentException("Color string is null or empty");
        }
        String original = color;

        // Trim whitespace
        color = color.trim();

        if (color.isEmpty()) {
            throw new IllegalArgumentException("Color string is empty after trimming");
        }

        // Add # prefix if missing
        if (!color.startsWith("#")) {
            // The # is optional, so "112233" and "#112233" give the same color.
            color = "#" + color;
        }

        // Check if color is valid hex format
        if (color.equals("#")) {
            throw new IllegalArgumentException("Empty color string");
        }

        // Validate hex characters
        for (int i = 1; i < color.length(); i++) {
            char c = color.charAt(i);
            // Every character after the first # must be a hex digit; a second # or an inner space
            // throws here.
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                throw new IllegalArgumentException("Invalid hex character in color: " + original);
            }
        }

        // Convert #RRGGBB or #RRGGBBAA to #AARRGGBB for Android
        if (color.length() == 7) {
            // #RRGGBB -> #AARRGGBB (alpha FF)
            color = "#FF" + color.substring(1);
        } else if (color.length() == 9) {
            // #RRGGBBAA -> #AARRGGBB
            String r = color.substring(1, 3);
            String g = color.substring(3, 5);
            String b = color.substring(5, 7);
            String a = color.substring(7, 9);
            color = "#" + a + r + g + b;
        } else {
            // If not #RRGGBB or #RRGGBBAA format, throw exception
            throw new IllegalArgumentException("Unsupported color format. Use #RRGGBB or #RRGGBBAA");
        }
        // Only the 7- and 9-character forms reach this point, both now in #AARRGGBB order; short
        // forms such as "#FFF" were rejected above.
        return Color.parseColor(color);
    }

    private void applyLayoutParams(View view, AdLayout.Layout layout, Class<?> parentClass) {
        // MATCH_PARENT and WRAP_CONTENT keep their negative constants; any other width or height
        // is read as dp. Example: width 100 at density 3 gives 300 px.
        int width = layout.width == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT :
                layout.width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT :
                        dpToPx(layout.width);
        int height = layout.height == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT :
                layout.height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT :
                        dpToPx(layout.height);
        ViewGroup.LayoutParams params;
        // The params class follows the parent's class so the parent accepts them; LinearLayout
        // parents get gravity and weight, FrameLayout parents get gravity and either offsets or
        // margins.
        if (LinearLayout.class.isAssignableFrom(parentClass)) {
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);
            linearParams.gravity = layout.gravity;
            linearParams.weight = layout.weight;
            params = linearParams;
        } else if (FrameLayout.class.isAssignableFrom(parentClass)) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, height);
            frameParams.gravity = layout.gravity;
            // Offsets are used directly as pixel margins with no dp conversion, and when either is
            // positive the four dp margins are not applied.
            if (layout.offsetX > 0 || layout.offsetY > 0) {
                frameParams.leftMargin = layout.offsetX;
                frameParams.topMargin = layout.offsetY;
            } else {
                frameParams.leftMargin = dpToPx(layout.marginLeft);
                frameParams.topMargin = dpToPx(layout.marginTop);
                frameParams.rightMargin = dpToPx(layout.marginRight);
                frameParams.bottomMargin = dpToPx(layout.marginBottom);
            }
            params = frameParams;
        } else {
            // Other parents get plain margin params with no gravity or weight.
            params = new ViewGroup.MarginLayoutParams(width, height);
        }
        // Margins from JSON are written when both offsets are zero; for FrameLayout this repeats
        // what its branch set, and for LinearLayout it is the only place margins are set. A
        // negative offset skips this step, so a LinearLayout child then gets no margins while a
        // FrameLayout child keeps those set in its branch.
        if (params instanceof ViewGroup.MarginLayoutParams && layout.offsetX == 0 && layout.offsetY == 0) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(
                    dpToPx(layout.marginLeft),
                    dpToPx(layout.marginTop),
                    dpToPx(layout.marginRight),
                    dpToPx(layout.marginBottom));
        }
        view.setLayoutParams(params);
    }

    /**
     * Registers each asset view with the NativeAdView, then fills the registered views from the
     * ad. The casts mean headline, body, call to action and advertiser views must be TextView or a
     * subclass such as Button, the icon an ImageView and ad_media a MediaView, or a
     * ClassCastException reaches onCreate and closes the screen.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView nativeAdView, Map<String, View> referenceViews) {
        for (Map.Entry<String, View> entry : referenceViews.entrySet()) {
            String assetId = entry.getKey();
            View view = entry.getValue();
            // Unknown assetIds, including ad_close_button, match no case and are left alone; map
            // order does not matter because each id has its own setter.
            switch (assetId) {
                case "ad_headline":
                    nativeAdView.setHeadlineView(view);
                    break;
                case "ad_body":
                    nativeAdView.setBodyView(view);
                    break;
                case "ad_call_to_action":
                    nativeAdView.setCallToActionView(view);
                    break;
                case "ad_icon":
                    nativeAdView.setIconView(view);
                    break;
                case "ad_media":
                    nativeAdView.setMediaView((MediaView) view);
                    break;
                case "ad_advertiser":
                    nativeAdView.setAdvertiserView(view);
                    break;
                case "ad_badge":
                    // The badge is not registered with the NativeAdView; it only receives the text
                    // "Ad" when the JSON gave it none, so a custom label is kept.
                    if (view instanceof TextView) {
                        TextView badgeText = (TextView) view;
                        if (badgeText.getText() == null || badgeText.getText().length() == 0) {
                            badgeText.setText("Ad");
                        }
                    }
                    break;
            }
        }

        // The headline is set without a null check, while body, call to action and icon views are
        // hidden when the ad lacks those assets.
        if (nativeAdView.getHeadlineView() != null) {
            ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        }
        if (nativeAdView.getMediaView() != null) {
            nativeAdView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        }
        if (nativeAdView.getBodyView() != null) {
            if (nativeAd.getBody() == null) {
                nativeAdView.getBodyView().setVisibility(View.GONE);
            } else {
                ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
            }
        }
        if (nativeAdView.getCallToActionView() != null) {
            if (nativeAd.getCallToAction() == null) {
                nativeAdView.getCallToActionView().setVisibility(View.GONE);
            } else {
                ((TextView) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }
        }
        if (nativeAdView.getIconView() != null) {
            if (nativeAd.getIcon() == null) {
                nativeAdView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            }
        }
        if (nativeAdView.getAdvertiserView() != null) {
            // A missing advertiser shows "Ad" rather than hiding the view.
            if (nativeAd.getAdvertiser() == null) {
                ((TextView) nativeAdView.getAdvertiserView()).setText("Ad");
            } else {
                ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            }
        }

        // Called only after every asset view is registered and filled, the order the Google Mobile
        // Ads SDK expects so that it covers the registered views.
        nativeAdView.setNativeAd(nativeAd);
    }

    private void handleCloseButton(Map<String, View> referenceViews, int countdownSeconds) {
        // Looks up the view given assetId ad_close_button; when the layout has none, this method
        // does nothing.
        View closeButton = referenceViews.get("ad_close_button");
        if (closeButton != null) {
            // The listener is attached before visibility and countdown are set; a disabled Button
            // delivers no clicks, so closing waits until the countdown's onFinish enables it.
            closeButton.setOnClickListener(v -> {
                // Set flag to allow finish() when user clicks close button
                allowFinish = true;
                finish();
            });
            // A negative countdown hides the button entirely, zero shows it ready at once, and a
            // positive value shows it disabled while counting down.
            if (countdownSeconds < 0) {
                // countdownSeconds = -1: auto hide - don't show button and don't allow finish
                closeButton.setVisibility(View.GONE);
            } else {
                // countdownSeconds = 0: don't use countdown
                // countdownSeconds > 0: use countdown
                closeButton.setVisibility(View.VISIBLE);
                if (countdownSeconds > 0) {
                    // Use countdown timer
                    if (closeButton instanceof Button) {
                        ((Button) closeButton).setEnabled(false);
                        // Counts down in whole seconds with one tick per second. Example: 5 gives
                        // a 5000 ms timer whose ticks show the seconds left, rounded down, after
                        // which onFinish shows "X" and enables the button. A close view that is
                        // not a Button is shown and clickable at once, with no countdown.
                        countDownTimer = new CountDownTimer(countdownSeconds * 1000L, 1000) {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onTick(long millisUntilFinished) {
                                ((Button) closeButton).setText(String.valueOf(millisUntilFinished / 1000));
                            }

                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onFinish() {
                                ((Button) closeButton).setText("X");
                                ((Button) closeButton).setEnabled(true);
                            }
                        }.start();
                    }
                } else {
                    if (closeButton instanceof Button) {
                        Button button = (Button) closeButton;
                        button.setText("X");
                        button.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Hide system UI (status bar and navigation bar) using modern Android API
     * Supports Android 11+ with WindowInsetsController, fallback to flags for older versions
     */
    private void hideSystemUI() {
        // Adds the keep-screen-on and fullscreen window flags on every call; adding a flag that is
        // already set has no further effect.
        Window window = getWindow();
        View decorView = window.getDecorView();

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fullscreen flag for immersive mode
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Modern API for Android 11+ (API 30+) using WindowInsetsController
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets content draw behind the system bar areas so the ad fills the whole screen once
            // the bars are hidden.
            window.setDecorFitsSystemWindows(false);

            WindowInsetsController insetsController = window.getInsetsController();
            // getInsetsController may return null, in which case only the window flags above
            // apply.
            if (insetsController != null) {
                // Hide both status bar and navigation bar
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // Use transient behavior - user swipe to reveal, auto-hide again
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                LogUtil.d("FullScreenAdmobNativeAdActivity: System UI hidden using WindowInsetsController (Android 11+)");
            }
        } else {
            // Fallback for Android < 11 using legacy flags
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // Sticky immersive flags hide both bars and let layout extend under them; a swipe
            // brings the bars back only as temporary overlays.
            decorView.setSystemUiVisibility(flags);
            LogUtil.d("FullScreenAdmobNativeAdActivity: System UI hidden using flags (Android 10-)");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hide system UI when window gains focus (e.g., when user swipes to reveal bars)
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private int dpToPx(int dp) {
        // Truncates toward zero. Example: 10 dp at density 2.75 is 27.5 and becomes 27 px;
        // negative input gives a negative result, which is why applyLayoutParams checks the layout
        // constants before converting.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // Block ALL user exit interactions - back gesture, back button, etc.
    // Only allow exit via close button
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Log touch events from edge areas that might trigger back gesture
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Log if touch is in left or right edge (where back gesture works)
            if (x < 50 || x > screenWidth - 50) {
                LogUtil.d("FullScreenAdmobNativeAdActivity: Edge touch detected at x=" + x + " - May be back gesture");
                // Don't consume it here, but log it so we can see
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtil.d("FullScreenAdmobNativeAdActivity: dispatchKeyEvent - KeyCode=" + event.getKeyCode() + " Action=" + event.getAction());

        // Block KEYCODE_BACK in dispatchKeyEvent (catches all back key events including gesture)
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            LogUtil.d("FullScreenAdmobNativeAdActivity: dispatchKeyEvent - BACK button blocked! Action=" + event.getAction());
            return true; // Block the back key - don't dispatch to system
        }
        return super.dispatchKeyEvent(event);
    }

    // Disable back button and gesture - users must use close button (deprecated but still used for overriding)
    //noinspection deprecation
    @Override
    @Deprecated
    public void onBackPressed() {
        // Do nothing - block back button, gesture back, and all user exit interactions
        LogUtil.d("FullScreenAdmobNativeAdActivity: onBackPressed called - BLOCKED!");
    }

    // Capture hardware back button (including gesture back) at key event level - block immediately
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second guard for the back key should the event reach onKeyDown by another route; other
        // keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Block all back button and gesture back events
            LogUtil.d("FullScreenAdmobNativeAdActivity: onKeyDown - BACK button blocked!");
            return true; // Consume the event - don't finish activity
        }
        return super.onKeyDown(keyCode, event);
    }

    // Prevent moveTaskToBack - block all attempts to move to background
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Block moveTaskToBack - user must use close button
        LogUtil.d("FullScreenAdmobNativeAdActivity: moveTaskToBack called - BLOCKED!");
        // Returns false without calling super, so a call to moveTaskToBack on this activity leaves
        // the task where it is.
        return false; // Return false to indicate nothing was done
    }

    @Override
    public void finish() {
        // Only explicit finish calls are gated; the system can still destroy the activity, and
        // onDestroy then sends OnAdDismissed as usual.
        LogUtil.d("FullScreenAdmobNativeAdActivity finish() called, allowFinish=" + allowFinish);

        // Only allow finish() when close button is clicked (allowFinish = true)
        // Block ALL other attempts to finish (gesture back, back button, etc.)
        if (!allowFinish) {
            LogUtil.d("FullScreenAdmobNativeAdActivity: finish() blocked - use close button!");
            // Do nothing - don't finish the activity
            return;
        }

        // User clicked close button - allow finish
        super.finish();
        // Disable default transition animations for fullscreen ads
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        LogUtil.d("FullScreenAdmobNativeAdActivity onPause() called");
        super.onPause();
        // ✅ KHÔNG finish - cho phép user backgrounding/unlock screen
    }

    @Override
    protected void onStop() {
        LogUtil.d("FullScreenAdmobNativeAdActivity onStop() called");
        super.onStop();
        // ✅ KHÔNG finish - cho phép user backgrounding/unlock screen
        // Chỉ finish khi user nhấn close button
    }

    @Override
    protected void onDestroy() {
        LogUtil.d("FullScreenAdmobNativeAdActivity onDestroy() called");
        super.onDestroy();
        // Cancelling the timer stops any later onTick or onFinish from running against the
        // destroyed button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Destroy blurred background bitmap to free memory
        if (backgroundBitmap != null) {
            // Only the blurred copy held in backgroundBitmap is released here.
            ImageBlurUtil.recycleBitmap(backgroundBitmap);
        }

        // Send OnAdDismissed callback when ad is destroyed/dismissed
        try {
            // Sent on every destroy, including after an early failed render when OnAdDisplay was
            // never sent; the same four fields as OnAdDisplay identify the ad.
            JSONObject eventData = new JSONObject();
            eventData.put("AdProvider", "Admob");
            eventData.put("AdType", "Native");
            eventData.put("AdUnitName", adUnitName);
            eventData.put("Placement", placement);
            UnityCallbackBridge.send("OnAdDismissed", eventData);
            LogUtil.d("Sent OnAdDismissed callback for fullscreen ad: " + adUnitName + ", placement=" + placement);
        } catch (Exception e) {
            LogUtil.e("Failed to send OnAdDismissed callback: " + e.getMessage(), e);
        }
    }
}
