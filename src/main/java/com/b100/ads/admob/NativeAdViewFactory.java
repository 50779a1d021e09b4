package com.b100.ads.admob;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Factory class for creating and managing native ad views.
 */
public class NativeAdViewFactory {
    /**
     * All per-ad state is keyed by ad unit name, so at most one ad view, timer, bitmap and
     * placement exist per name. Concurrent maps are used because hideAll reads the keys on the
     * caller's thread, while the UI thread mutates the maps.
     */
    private final Activity activity;
    private final Map<String, NativeAdView> activeAdViews = new ConcurrentHashMap<>();
    private final Map<String, CountDownTimer> activeTimers = new ConcurrentHashMap<>();
    private final Map<String, android.graphics.Bitmap> backgroundBitmaps = new ConcurrentHashMap<>();
    private final Map<String, AdLayout.Props> closeButtonPropsMap = new ConcurrentHashMap<>();
    private final Map<String, String> placementMap = new ConcurrentHashMap<>();

    public NativeAdViewFactory(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows a native ad with the given layout and ID.
     * Placement defaults to "Unknown".
     *
     * @param adUnitName The ad unit ID of the ad
     * @param nativeAd   The native ad to display
     * @param layoutJson The JSON configuration for the ad layout
     */
    public void show(String adUnitName, NativeAd nativeAd, String layoutJson) {
        // Same as showInline without a placement: the placement is recorded as "Unknown".
        showInline(adUnitName, nativeAd, layoutJson, "Unknown");
    }

    public void showInline(String adUnitName, NativeAd nativeAd, String layoutJson) {
        showInline(adUnitName, nativeAd, layoutJson, "Unknown");
    }

    public void showInline(String adUnitName, NativeAd nativeAd, String layoutJson, String placement) {
        // A null or empty layout aborts before any state changes, so nothing is stored and no
        // callback is sent.
        if (nativeAd == null || activity == null || layoutJson == null || layoutJson.isEmpty()) {
            LogUtil.e("Invalid parameters: nativeAd=" + (nativeAd != null) +
                    ", activity=" + (activity != null) +
                    ", layoutJson=" + (layoutJson != null && !layoutJson.isEmpty()));
            return;
        }

        if (placement == null || placement.isEmpty()) {
            placement = "Unknown";
        }
        final String shownPlacement = placement;

        LogUtil.d("Showing ad with ID: " + adUnitName + ", placement=" + placement);
        LogUtil.d("Layout JSON: " + layoutJson);

        // View creation and the content container may only be touched on the UI thread.
        activity.runOnUiThread(() -> {
            try {
                // Remove any existing ad view with the same ID
                hide(adUnitName);
                // Stored after hide, which takes the earlier view's placement, so the OnAdDisplay
                // payload below and the later OnAdDismissed read this one.
                placementMap.put(adUnitName, shownPlacement);

                // Parse the layout JSON
                AdLayout.ViewNode rootNode = new AdLayout.ViewNode(new JSONObject(layoutJson));
                Map<String, View> assetViews = new HashMap<>();

                // Build the view hierarchy
                LogUtil.d("Building view from node, type: " + rootNode.type);

                // Check if blur background should be used
                if (rootNode.props.useBlurBackground) {
                    LogUtil.d("Blur background is enabled for adUnitName: " + adUnitName);
                    // Load and blur the background image for later use
                    loadAndSetBackgroundImage(adUnitName, nativeAd);
                } else {
                    LogUtil.d("Blur background is disabled for adUnitName: " + adUnitName);
                }

                View rootView = buildViewFromNode(rootNode, assetViews);

                // The root is cast, populated and registered with the SDK, so any other root type
                // aborts the whole show.
                if (!(rootView instanceof NativeAdView)) {
                    throw new IllegalArgumentException("Root view in JSON must be of type NativeAdView");
                }

                NativeAdView nativeAdView = (NativeAdView) rootView;
                LogUtil.d("Created NativeAdView with dimensions: " + nativeAdView.getWidth() + "x" + nativeAdView.getHeight());

                // Asset views must be bound before the close button is wired and before the view
                // is attached.
                populateNativeAdView(nativeAd, nativeAdView, assetViews);
                // The countdown starts here, before the view is added to the screen.
                handleCloseButton(adUnitName, assetViews, rootNode.props.countdownSeconds, rootNode);

                // Store and show the ad view
                activeAdViews.put(adUnitName, nativeAdView);
                FrameLayout rootLayout = activity.findViewById(android.R.id.content);
                // The root already carries FrameLayout params from buildViewFromNode, which match
                // this content container.
                rootLayout.addView(nativeAdView);

                // Apply blurred background after adding to layout
                applyBlurredBackground(nativeAdView, adUnitName, rootNode.props.backgroundColor);

                LogUtil.d("Successfully added ad view to root layout");

                // A callback failure is caught separately, so the ad stays on screen and is still
                // tracked.
                try {
                    String storedPlacement = placementMap.getOrDefault(adUnitName, "Unknown");
                    JSONObject payload = new JSONObject();
                    payload.put("AdProvider", "Admob");
                    payload.put("AdType", "Native");
                    payload.put("AdUnitName", adUnitName);
                    payload.put("Placement", storedPlacement);
                    UnityCallbackBridge.send("OnAdDisplay", payload);
                    LogUtil.d("Sent OnAdDisplay callback for adUnitName: " + adUnitName + ", placement=" + storedPlacement);
                } catch (Exception cbException) {
                    LogUtil.e("Failed to send OnAdDisplay callback: " + cbException.getMessage(), cbException);
                }

            } catch (Exception e) {
                LogUtil.e("Error showing ad: " + e.getMessage(), e);
                e.printStackTrace();
                // hide only recycles a bitmap that belongs to a shown view.
                ImageBlurUtil.recycleBitmap(backgroundBitmaps.remove(adUnitName));
            }
        });
    }

    /**
     * Loads and sets the background bitmap for an ad.
     * Extracts image from native ad asset, blurs it, and stores for later application to layout.
     */
    private void loadAndSetBackgroundImage(String adUnitName, NativeAd nativeAd) {
        try {
            LogUtil.d("Loading and setting background image for adUnitName: " + adUnitName);

            // Get bitmap from native ad
            android.graphics.Bitmap originalBitmap = ImageBlurUtil.getNativeAdBitmap(activity, nativeAd);

            if (originalBitmap == null) {
                LogUtil.d("No image found in native ad");
                return;
            }

            LogUtil.d("Original bitmap size: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());

            // Blur the bitmap
            android.graphics.Bitmap blurredBitmap = ImageBlurUtil.blurBitmap(activity, originalBitmap);

            if (blurredBitmap == null) {
                LogUtil.e("Failed to blur bitmap", null);
                return;
            }

            // Store the blurred bitmap for later use
            backgroundBitmaps.put(adUnitName, blurredBitmap);
            LogUtil.d("Background image loaded and blurred successfully for adUnitName: " + adUnitName);
        } catch (Exception e) {
            LogUtil.e("Error loading and setting background image: " + e.getMessage(), e);
        }
    }

    /**
     * Applies blurred background to the native ad view.
     * Creates a layered drawable with solid color, blurred image, and overlay.
     */
    private void applyBlurredBackground(NativeAdView nativeAdView, String adUnitName, String backgroundColor) {
        try {
            android.graphics.Bitmap blurredBitmap = backgroundBitmaps.get(adUnitName);

            // With no stored bitmap, the background set by applyProperties is left unchanged.
            if (blurredBitmap != null) {
                // Create solid background color drawable (bottom layer)
                android.graphics.drawable.Drawable solidBackground;
                // The literal string "null" counts as no colour, the same way applyProperties
                // treats it.
                if (backgroundColor != null && !backgroundColor.trim().isEmpty() && !"null".equals(backgroundColor)) {
                    try {
                        int color = parseColor(backgroundColor);
                        solidBackground = new android.graphics.drawable.ColorDrawable(color);
                        LogUtil.d("Solid background color created: " + backgroundColor);
                    } catch (Exception e) {
                        LogUtil.e("Invalid backgroundColor for background: " + backgroundColor, e);
                        solidBackground = new android.graphics.drawable.ColorDrawable(android.graphics.Color.BLACK);
                    }
                } else {
                    // Default to black if no background color specified
                    solidBackground = new android.graphics.drawable.ColorDrawable(android.graphics.Color.BLACK);
                }

                // Create BitmapDrawable from blurred bitmap
                android.graphics.drawable.BitmapDrawable bitmapBackground =
                        new android.graphics.drawable.BitmapDrawable(activity.getResources(), blurredBitmap);

                // Create semi-transparent overlay for better text readability
                android.graphics.drawable.ColorDrawable overlay = ImageBlurUtil.createSemiTransparentOverlay();

                // Create layered drawable with: solid color (bottom) + blurred image + overlay (top)
                if (overlay != null) {
                    // LayerDrawable draws index 0 first, so the solid colour shows only where the
                    // bitmap or overlay is transparent.
                    android.graphics.drawable.Drawable[] layers = {solidBackground, bitmapBackground, overlay};
                    android.graphics.drawable.LayerDrawable layerDrawable = new android.graphics.drawable.LayerDrawable(layers);
                    nativeAdView.setBackground(layerDrawable);
                    LogUtil.d("3-layer background applied (solid + blur + overlay) for adUnitName: " + adUnitName);
                } else {
                    // Fallback to 2 layers if overlay creation fails
                    android.graphics.drawable.Drawable[] layers = {solidBackground, bitmapBackground};
                    android.graphics.drawable.LayerDrawable layerDrawable = new android.graphics.drawable.LayerDrawable(layers);
                    nativeAdView.setBackground(layerDrawable);
                    LogUtil.d("2-layer background applied (solid + blur) for adUnitName: " + adUnitName);
                }
            }
        } catch (Exception e) {
            LogUtil.e("Error applying blurred background: " + e.getMessage(), e);
        }
    }

    /**
     * Hides a native ad with the given ID.
     * Fires OnAdDismissed callback when ad is hidden.
     *
     * @param adUnitName The ad unit ID of the ad to hide
     */
    public void hide(String adUnitName) {
        // There is no activity to post to, so the call does nothing and fires no callback.
        if (activity == null) return;

        // When already on the UI thread this runs immediately, which lets showInline clear an old
        // view with the same name before building the new one.
        activity.runOnUiThread(() -> {
            // Cancel and remove any active timer
            CountDownTimer timer = activeTimers.remove(adUnitName);
            if (timer != null) {
                timer.cancel();
            }

            // Remove and destroy the ad view
            NativeAdView adView = activeAdViews.remove(adUnitName);
            if (adView != null) {
                ViewParent parent = adView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(adView);
                }
                // The view is detached from its parent before the SDK ad view is destroyed.
                adView.destroy();

                // Remove and recycle background bitmap if exists
                android.graphics.Bitmap backgroundBitmap = backgroundBitmaps.remove(adUnitName);
                if (backgroundBitmap != null) {
                    ImageBlurUtil.recycleBitmap(backgroundBitmap);
                    LogUtil.d("Background bitmap recycled for adUnitName: " + adUnitName);
                }

                String storedPlacement = placementMap.remove(adUnitName);
                if (storedPlacement == null || storedPlacement.isEmpty()) {
                    storedPlacement = "Unknown";
                }
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("AdProvider", "Admob");
                    payload.put("AdType", "Native");
                    payload.put("AdUnitName", adUnitName);
                    payload.put("Placement", storedPlacement);
                    UnityCallbackBridge.send("OnAdDismissed", payload);
                    LogUtil.d("Sent OnAdDismissed callback for adUnitName: " + adUnitName + ", placement=" + storedPlacement);
                } catch (Exception e) {
                    LogUtil.e("Failed to send OnAdDismissed callback: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Hides all active ad views.
     */
    public void hideAll() {
        // The ConcurrentHashMap key set does not throw while hide removes entries. Each removal
        // happens later on the UI thread, or immediately if this is called from it.
        for (String adUnitName : activeAdViews.keySet()) {
            hide(adUnitName);
        }
    }

    /**
     * Recursively builds a view hierarchy from a ViewNode.
     *
     * @param node       The ViewNode to build from
     * @param assetViews Map to store views with asset IDs
     * @return The built View
     */
    private View buildViewFromNode(AdLayout.ViewNode node, Map<String, View> assetViews) throws Exception {
        LogUtil.d("Building view: " + node.type + ", assetId: " + node.props.assetId);

        // Create the view
        View view = createViewByType(node.type, node.props);

        // Store asset views for ad population
        if (node.props.assetId != null) {
            // Each asset view gets a generated unique id. Only the last view per asset id is kept
            // in assetViews.
            view.setId(View.generateViewId());
            assetViews.put(node.props.assetId, view);
            LogUtil.d("Added asset view: " + node.props.assetId);
        }

        // Apply properties
        applyProperties(view, node.props);

        // Apply layout params for the root NativeAdView
        if (node.type.equals("NativeAdView")) {
            LogUtil.d("Applying layout params to NativeAdView: width=" + node.props.layout.width +
                    ", height=" + node.props.layout.height);
            // The root gets FrameLayout params because it is added to the activity's
            // android.R.id.content FrameLayout.
            applyLayoutParams(view, node.props.layout, FrameLayout.class);
        }

        // If this is a ViewGroup and has children, build them
        if (view instanceof ViewGroup && node.children != null) {
            ViewGroup container = (ViewGroup) view;
            LogUtil.d("Adding " + node.children.size() + " children to " + node.type);
            for (AdLayout.ViewNode childNode : node.children) {
                View childView = buildViewFromNode(childNode, assetViews);
                // The child must be added before its params are set, because the parent's class
                // decides which LayoutParams type is built.
                container.addView(childView);
                applyLayoutParams(childView, childNode.props.layout, container.getClass());
            }
        }

        return view;
    }

    /**
     * Creates a view of the specified type.
     */
    private View createViewByType(String type, AdLayout.Props props) {
        // Type names are matched exactly and are case-sensitive. An unknown type throws and aborts
        // the show.
        switch (type) {
            case "NativeAdView":
                return new NativeAdView(activity);
            case "LinearLayout":
                LinearLayout ll = new LinearLayout(activity);
                // Any orientation other than "horizontal" (ignoring case) gives a vertical layout.
                ll.setOrientation("horizontal".equalsIgnoreCase(props.orientation) ?
                        LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                ll.setGravity(props.gravity);
                return ll;
            case "FrameLayout":
                return new FrameLayout(activity);
            case "TextView":
                return new TextView(activity);
            case "ImageView":
                return new ImageView(activity);
            case "Button":
                return new Button(activity, null, android.R.attr.borderlessButtonStyle);
            case "MediaView":
                return new MediaView(activity);
            case "RatingBar":
                return new RatingBar(activity, null, android.R.attr.ratingBarStyleSmall);
            default:
                throw new IllegalArgumentException("Unsupported view type: " + type);
        }
    }

    /**
     * Applies properties to a view.
     */
    private void applyProperties(View view, AdLayout.Props props) {
        // Apply padding
        view.setPadding(
                dpToPx(props.padding.left),
                dpToPx(props.padding.top),
                dpToPx(props.padding.right),
                dpToPx(props.padding.bottom)
        );

        // Apply background color, corner radius, and outline
        boolean hasBg = props.backgroundColor != null && !props.backgroundColor.trim().isEmpty() && !"null".equals(props.backgroundColor);
        // An outline needs both a usable colour and a width above 0.
        boolean hasStroke = props.outlineColor != null && !props.outlineColor.trim().isEmpty() && !"null".equals(props.outlineColor) && props.outlineWidth > 0;

        // A drawable is built only when a background, a radius or an outline is needed.
        if (hasBg || props.cornerRadius > 0 || hasStroke) {
            try {
                android.graphics.drawable.GradientDrawable gradientDrawable = new android.graphics.drawable.GradientDrawable();
                // With no background colour the fill is transparent, so only the radius and outline
                // are visible.
                gradientDrawable.setColor(hasBg ? parseColor(props.backgroundColor) : android.graphics.Color.TRANSPARENT);
                gradientDrawable.setCornerRadius(dpToPx(props.cornerRadius));
                if (hasStroke) {
                    gradientDrawable.setStroke(dpToPx(props.outlineWidth), parseColor(props.outlineColor));
                }
                view.setBackground(gradientDrawable);

                if (props.cornerRadius > 0) {
                    // This clips content such as images to the rounded outline.
                    view.setClipToOutline(true);
                }
            } catch (Exception e) {
                LogUtil.e("Invalid background/outline properties", e);
                // If either colour fails to parse, the whole drawable is dropped, including the
                // corner radius and outline.
                view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
        } else {
            // Default transparent to safe-guard against system defaults
            view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        // Apply elevation and shadow
        if (props.elevation > 0) {
            view.setElevation(dpToPx(props.elevation));
            // Make sure the view has a background for the elevation
            if (view.getBackground() == null) {
                view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
        }

        // The shadow colour setters need API 28.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            if (props.shadowColor != null && !props.shadowColor.isEmpty() && !"null".equals(props.shadowColor)) {
                try {
                    int color = parseColor(props.shadowColor);
                    view.setOutlineSpotShadowColor(color);
                    view.setOutlineAmbientShadowColor(color);
                } catch (Exception ignored) {
                }
            }
        }

        // Apply transform scale
        if (props.scaleX != 1f || props.scaleY != 1f) {
            view.setScaleX(props.scaleX);
            view.setScaleY(props.scaleY);
        }

        // Apply text properties for TextView
        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            // Apply text size
            if (props.textSize > 0) {
                // The value is treated as sp, the TextView default unit.
                textView.setTextSize(props.textSize);
            }

            // Apply text color (hex string -> color)
            if (props.textColor != null && !props.textColor.trim().isEmpty() && !props.textColor.equals("null")) {
                try {
                    textView.setTextColor(parseColor(props.textColor));
                } catch (Exception e) {
                    textView.setTextColor(android.graphics.Color.WHITE); // Default to white
                }
            }

            // Apply text shadow (using shadowRadius as trigger, can use shadowColor or default black)
            if (props.shadowRadius > 0) {
                int shadowColor = android.graphics.Color.BLACK;
                if (props.shadowColor != null && !props.shadowColor.isEmpty() && !"null".equals(props.shadowColor)) {
                    try {
                        shadowColor = parseColor(props.shadowColor);
                    } catch (Exception ignored) {
                    }
                }
                // The radius and offsets are passed as raw pixels, not converted from dp.
                textView.setShadowLayer(props.shadowRadius, props.shadowDx, props.shadowDy, shadowColor);
            }

            // Apply text style - always set (default 0 = NORMAL)
            textView.setTypeface(null, props.typeface);

            // Apply text content
            if (props.text != null) {
                textView.setText(props.text);
            }

            // Apply ellipsize
            if (props.maxLines > 0) {
                // Ellipsizing is enabled only together with a positive line limit.
                textView.setMaxLines(props.maxLines);
                textView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            }
        }
    }

    /**
     * Parses color string in HTML format (#RRGGBB or #RRGGBBAA).
     * Defaults to fully opaque (FF) if no alpha channel is specified.
     */
    private int parseColor(String colorString) {
        if (colorString == null || colorString.isEmpty()) {
            throw new IllegalArgumentException("Color string is null or empty");
        }

        String hexColor = colorString.trim();
        if (!hexColor.startsWith("#")) {
            hexColor = "#" + hexColor;
        }

        // For RGB format (#RRGGBB), add FF for full opacity
        if (hexColor.length() == 7) {
            hexColor = "#FF" + hexColor.substring(1);
        }
        // For RGBA format (#RRGGBBAA), reorder to ARGB
        else if (hexColor.length() == 9) {
            String red = hexColor.substring(1, 3);
            String green = hexColor.substring(3, 5);
            String blue = hexColor.substring(5, 7);
            String alpha = hexColor.substring(7, 9);
            hexColor = "#" + alpha + red + green + blue;
        }
        return android.graphics.Color.parseColor(hexColor);
    }

    /**
     * Applies layout parameters to a view.
     */
    private void applyLayoutParams(View view, AdLayout.Layout layout, Class<?> parentClass) {
        // Convert dimensions to pixels
        int widthPx;
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through unchanged. Any other value is dp,
        // so 100 at density 2.75 gives 275 px.
        if (layout.width == ViewGroup.LayoutParams.MATCH_PARENT)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
        else if (layout.width == ViewGroup.LayoutParams.WRAP_CONTENT)
            widthPx = ViewGroup.LayoutParams.WRAP_CONTENT;
        else
            widthPx = dpToPx(layout.width);

        int heightPx;
        if (layout.height == ViewGroup.LayoutParams.MATCH_PARENT)
            heightPx = ViewGroup.LayoutParams.MATCH_PARENT;
        else if (layout.height == ViewGroup.LayoutParams.WRAP_CONTENT)
            heightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
        else
            heightPx = dpToPx(layout.height);

        // Create proper LayoutParams based on parent class
        ViewGroup.MarginLayoutParams params;
        if (LinearLayout.class.isAssignableFrom(parentClass)) {
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(widthPx, heightPx);
            // This gravity and weight place the child within its LinearLayout parent.
            llParams.gravity = layout.gravity;
            llParams.weight = layout.weight;
            params = llParams;
        } else if (FrameLayout.class.isAssignableFrom(parentClass)) {
            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(widthPx, heightPx);
            flParams.gravity = layout.gravity;

            // Handle offset-based positioning
            if (layout.offsetX > 0 || layout.offsetY > 0) {
                // Position using offsetX/offsetY as absolute pixel coordinates
                flParams.leftMargin = layout.offsetX;
                flParams.topMargin = layout.offsetY;
            } else {
                // Use regular margins
                flParams.leftMargin = dpToPx(layout.marginLeft);
                flParams.topMargin = dpToPx(layout.marginTop);
                flParams.rightMargin = dpToPx(layout.marginRight);
                flParams.bottomMargin = dpToPx(layout.marginBottom);
            }
            params = flParams;
        } else {
            params = new ViewGroup.MarginLayoutParams(widthPx, heightPx);
        }

        // Apply margins (but not when offsets are set)
        if (layout.offsetX == 0 && layout.offsetY == 0) {
            params.setMargins(
                    dpToPx(layout.marginLeft),
                    dpToPx(layout.marginTop),
                    dpToPx(layout.marginRight),
                    dpToPx(layout.marginBottom)
            );
        }

        view.setLayoutParams(params);
    }

    /**
     * Populates the native ad view with ad data.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView nativeAdView, Map<String, View> assetViews) {
        // Asset ids other than those listed, such as ad_close_button, are not registered with the
        // ad view.
        for (Map.Entry<String, View> entry : assetViews.entrySet()) {
            String assetId = entry.getKey();
            View view = entry.getValue();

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
                // The badge is never registered with the ad view. It only gets "Ad" when its
                // layout text is empty.
                case "ad_badge":
                    if (view instanceof TextView) {
                        TextView badgeTextView = (TextView) view;
                        if (badgeTextView.getText() == null || badgeTextView.getText().length() == 0) {
                            badgeTextView.setText("Ad");
                        }
                    }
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
            }
        }

        // Populate views with ad data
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
            ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        }

        // The ad is set after all asset views are registered, so the SDK attaches click handling
        // to them.
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Handles the close button setup, including countdown if needed.
     */
    private void handleCloseButton(String adUnitName, Map<String, View> assetViews, int countdownSeconds, AdLayout.ViewNode rootNode) {
        View closeButton = assetViews.get("ad_close_button");
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> hide(adUnitName));

            AdLayout.Props closeButtonProps = findAssetProps(rootNode, "ad_close_button");

            boolean isButton = closeButton instanceof Button;

            // Apply text color and style from props
            if (isButton && closeButtonProps != null) {
                Button button = (Button) closeButton;
                if (closeButtonProps.textColor != null && !closeButtonProps.textColor.trim().isEmpty() && !"null".equals(closeButtonProps.textColor)) {
                    try {
                        button.setTextColor(parseColor(closeButtonProps.textColor));
                    } catch (Exception e) {
                        button.setTextColor(android.graphics.Color.WHITE);
                    }
                }
                // Apply typeface style (default: 0 = NORMAL)
                if (closeButtonProps.typeface > 0) {
                    button.setTypeface(null, closeButtonProps.typeface);
                }
            }

            // A negative countdown hides the close control, 0 enables it immediately, and a
            // positive value starts a timer.
            if (countdownSeconds >= 0) {
                closeButton.setVisibility(View.VISIBLE);

                if (countdownSeconds > 0) {
                    // With countdown - disable button, will update text via timer
                    if (isButton) {
                        ((Button) closeButton).setEnabled(false);
                        // The multiplication is done in long to avoid int overflow. Division
                        // floors, so 2500 ms left shows "2".
                        CountDownTimer timer = new CountDownTimer(countdownSeconds * 1000L, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                ((Button) closeButton).setText(String.valueOf(millisUntilFinished / 1000));
                            }

                            @Override
                            public void onFinish() {
                                ((Button) closeButton).setText("X");
                                ((Button) closeButton).setEnabled(true);
                            }
                        }.start();

                        // Stored so that hide cancels the timer before it touches a removed
                        // button.
                        activeTimers.put(adUnitName, timer);
                    }
                } else {
                    // No countdown - enable immediately with custom or default text
                    if (isButton) {
                        String closeText = (closeButtonProps != null && closeButtonProps.text != null) ? closeButtonProps.text : "X";
                        ((Button) closeButton).setText(closeText);
                        ((Button) closeButton).setEnabled(true);
                    }
                }
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Helper to find props for a specific asset ID in the view tree.
     */
    private AdLayout.Props findAssetProps(AdLayout.ViewNode node, String assetId) {
        // The search is depth-first pre-order, so with duplicate asset ids the first match wins.
        if (node.props.assetId != null && node.props.assetId.equals(assetId)) {
            return node.props;
        }
        if (node.children != null) {
            for (AdLayout.ViewNode child : node.children) {
                AdLayout.Props found = findAssetProps(child, assetId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Converts dp to pixels.
     */
    private int dpToPx(int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // The result is truncated, so 3 dp at density 1.5 gives 4 px (4.5 truncated) and 1 dp
        // gives 1 px.
        return (int) (dp * density);
    }
}
