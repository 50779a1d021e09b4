/*
 * Builds a Google Mobile Ads native ad screen in code, in either a portrait or a landscape
 * arrangement. build creates the NativeAdView and MediaView, and buildStructure picks a palette
 * and a scale unit before the portrait or landscape builder fills a NativeAdViews holder with the
 * views it creates. build then registers those views with the SDK, passes the ad's assets to the
 * holder and only then attaches the ad. Every size goes through unitPx, which divides the screen's
 * long side by 844, so the layout scales with the device in either orientation. closeSlot and
 * closeTextPx expose the same scale for placing a close button.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Giao diện native mặc định.
 *
 * Mọi đơn vị tính theo dp của thiết kế có cạnh dài 844 rồi nhân với unitPx
 * (= cạnh dài màn hình thật / 844). Có hai bố cục: dọc và ngang.
 */
final class SingleNativeLayout {

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /** Cạnh dài của màn hình thiết kế (dp). */
    private static final float DESIGN_LONG_SIDE = 844f;
    /** Chữ lùi tối đa 15 % so với cỡ lý tưởng. */
    private static final float MIN_TEXT_SCALE = 0.85f;

    /**
     * Badge and CTA colors sit outside Palette, so they stay the same in the light and dark
     * themes.
     */
    private static final int COLOR_BADGE = -673792;
    private static final int COLOR_BADGE_TEXT = -15066598;
    private static final int COLOR_CTA = -14326805;
    private static final int COLOR_CTA_TEXT = -1;
    /**
     * These three values are in design units like the rest and become pixels only through px or
     * textPx.
     */
    private static final float BADGE_TEXT = 12f;
    private static final float CLOSE_SIZE = 44f;
    private static final float ADVERTISER_MAX_WIDTH = 110f;

    // p_* = bố cục dọc, l_* = bố cục ngang (dp thiết kế).
    private static final float P_PAD_SIDE = 16f, P_PAD_TOP = 12f, P_PAD_BOTTOM = 16f;
    private static final float L_PAD_SIDE = 24f, L_PAD_TOP = 16f, L_PAD_BOTTOM = 21f;
    private static final float P_GAP = 16f, P_CARD_GAP = 14f, P_CARD_PAD = 16f, P_CARD_RADIUS = 20f;
    private static final float L_GAP = 16f, L_PANEL_PAD_SIDE = 16f, L_PANEL_PAD_TOP = 14f, L_PANEL_PAD_BOTTOM = 16f;
    /**
     * L_MEDIA_WIDTH is a fixed width, so on a screen with a 1688 px long side (unit 2.0) the
     * landscape media column is 880 px wide, whatever the screen width.
     */
    private static final float L_PANEL_RADIUS = 18f, L_MEDIA_WIDTH = 440f, L_INNER_GAP = 12f;
    private static final float P_ICON = 64f, L_ICON = 56f;
    private static final float P_ICON_RADIUS = 16f, L_ICON_RADIUS = 14f;
    private static final float P_HEADLINE = 20f, L_HEADLINE = 18f;
    private static final float P_META = 13f, L_META = 13f;
    private static final float P_ICON_GAP = 12f, P_META_GAP = 4f, L_META_GAP = 3f;
    private static final float P_BODY = 15f, L_BODY = 14f;
    private static final float P_MEDIA_RADIUS = 20f, L_MEDIA_RADIUS = 18f;
    private static final float P_BAR = 44f, L_BAR = 44f;
    private static final float P_CTA_HEIGHT = 56f, L_CTA_HEIGHT = 52f;
    private static final float P_CTA_RADIUS = 14f, L_CTA_RADIUS = 14f;
    private static final float P_CTA_TEXT = 17f, L_CTA_TEXT = 16f;
    private static final float P_EXTRA = 12f, L_EXTRA = 12f;
    private static final float L_EXTRA_GAP = 8f;

    /** Bộ màu cho một chủ đề sáng/tối. */
    static final class Palette {
        /**
         * Every field is a packed ARGB color int, which setColor, setTextColor and the tint lists
         * take directly.
         */
        final int background;
        final int card;
        final int media;
        final int mediaStroke;
        final int iconBox;
        final int textPrimary;
        final int textSecondary;
        final int textBody;
        final int starOn, starOff;
        final int closeBackground;
        final int closeText;
        final int countdownBackground;
        final int countdownText;
        final int openStoreText;

        /**
         * Arguments are positional, so LIGHT and DARK below must list their colors in exactly this
         * parameter order.
         */
        Palette(int background, int card, int media, int mediaStroke, int iconBox,
                int textPrimary, int textSecondary, int textBody, int starOn, int starOff,
                int closeBackground, int closeText, int countdownBackground,
                int countdownText, int openStoreText) {
            this.background = background;
            this.card = card;
            this.media = media;
            this.mediaStroke = mediaStroke;
            this.iconBox = iconBox;
            this.textPrimary = textPrimary;
            this.textSecondary = textSecondary;
            this.textBody = textBody;
            this.starOn = starOn;
            this.starOff = starOff;
            this.closeBackground = closeBackground;
            this.closeText = closeText;
            this.countdownBackground = countdownBackground;
            this.countdownText = countdownText;
            this.openStoreText = openStoreText;
        }
    }

    /**
     * LIGHT passes 0 as mediaStroke, so styleMedia draws no border around the media in the light
     * theme.
     */
    private static final Palette LIGHT = new Palette(
            -723465, -1, -14999769, 0,
            -1841170, -15658216, -10788240, -12959668,
            -1531648, -2499100, -1841170, -15658216,
            -1841170, -12959668, -10788240);
    /**
     * DARK has a non-zero mediaStroke, so in the dark theme the media gets a border at least one
     * pixel wide.
     */
    private static final Palette DARK = new Palette(
            -15855596, -15065820, -16447992, -14473425,
            -14012873, -854793, -6051144, -3683114,
            -673792, -12959926, -14341838, -854793,
            -14341838, -2762271, -6051144);

    static Palette palette(boolean dark) {
        return dark ? DARK : LIGHT;
    }

    /**
     * The class holds only static helpers and must not be instantiated.
     */
    private SingleNativeLayout() {
    }

    /** Dựng cây view, đăng ký các view với SDK (setXxxView) rồi gắn quảng cáo. */
    static NativeAdView build(Activity activity, NativeAd ad, boolean landscape, boolean dark) {
        NativeAdView root = new NativeAdView(activity);
        MediaView mediaView = new MediaView(activity);
        // The view tree must exist before anything can be registered, so the structure is built
        // before the set*View calls below.
        NativeAdViews v = buildStructure(activity, root, mediaView, landscape, dark);
        root.setMediaView(mediaView);
        root.setIconView(v.icon);
        root.setHeadlineView(v.headline);
        root.setAdvertiserView(v.advertiser);
        root.setBodyView(v.body);
        root.setCallToActionView(v.cta);
        root.setStarRatingView(v.stars);
        root.setPriceView(v.price);
        root.setStoreView(v.store);

        // Assets are written through the holder's setters before setNativeAd, so the views already
        // hold content when the SDK binds the ad.
        v.setTexts(ad.getHeadline(), ad.getAdvertiser(), ad.getBody(), ad.getCallToAction());
        v.setExtras(ad.getStarRating(), ad.getPrice(), ad.getStore());
        // getMediaContent can return null, and the media view is left without content in that
        // case.
        if (ad.getMediaContent() != null) mediaView.setMediaContent(ad.getMediaContent());
        Drawable iconDr = ad.getIcon() != null ? ad.getIcon().getDrawable() : null;
        // Whether the ad has an icon is passed separately from the drawable, because getDrawable
        // can still yield null when an icon object exists.
        v.setIcon(ad.getIcon() != null, iconDr);
        // setNativeAd comes after every asset view is registered and filled, which is the order
        // the Mobile Ads SDK expects for binding.
        root.setNativeAd(ad);
        // Media fitting runs last, once the media content has been set, and is told whether that
        // content is an image.
        NativeMediaFit.apply(mediaView, NativeMediaFit.isImage(ad.getMediaContent()));
        return root;
    }

    /**
     * Callers that give no theme get the light palette.
     */
    static NativeAdView build(Activity activity, NativeAd ad, boolean landscape) {
        return build(activity, ad, landscape, false);
    }

    /** Dựng cấu trúc view cho một hướng màn; trả các view cần gắn dữ liệu. */
    static NativeAdViews buildStructure(Activity ctx, FrameLayout frame, View mediaView,
                                               boolean landscape, boolean dark) {
        final Palette P = palette(dark);
        final float unit = unitPx(ctx);
        // The frame background covers any space the padded layout leaves uncovered.
        frame.setBackgroundColor(P.background);
        NativeAdViews views = landscape
                ? buildLandscape(ctx, frame, mediaView, P, unit)
                : buildPortrait(ctx, frame, mediaView, P, unit);
        // The portrait and landscape builders return a fresh holder without root or media, so both
        // are filled in here, along with the two flags that both orientations share.
        views.root = frame;
        views.media = mediaView;
        views.collapseMissing = true;
        views.keepIconSlot = true;
        return views;
    }

    /**
     * The theme defaults to light, as in the short build overload.
     */
    static NativeAdViews buildStructure(Activity ctx, FrameLayout frame, View mediaView, boolean landscape) {
        return buildStructure(ctx, frame, mediaView, landscape, false);
    }

    /** Ô nút đóng (px): cạnh nút rồi hai lề, tùy theo hướng màn. */
    static int[] closeSlot(Activity ctx, boolean landscape) {
        float unit = unitPx(ctx);
        // The returned array is {button side, first margin, second margin}, in px. With unit 2.0,
        // landscape gives {88, 60, 80}.
        if (landscape) {
            return new int[]{px(unit, CLOSE_SIZE), px(unit, 30f), px(unit, 40f)};
        } else {
            // Portrait reuses the page's top and side padding, so with unit 2.0 the slot is {88,
            // 24, 32} and the button lines up with the column's content edge.
            return new int[]{px(unit, CLOSE_SIZE), px(unit, P_PAD_TOP), px(unit, P_PAD_SIDE)};
        }
    }

    /** Cỡ chữ (px) của nút đóng. */
    static float closeTextPx(Activity ctx) {
        float unit = unitPx(ctx);
        // The 15-unit size goes through textPx, so the close label also gets the 85 % sp floor.
        return textPx(ctx, unit, 15f);
    }

    /** Bố cục dọc: [badge Ad] → MEDIA → THẺ (icon + headline/meta · body · CTA · hàng price/store). */
    private static NativeAdViews buildPortrait(Activity ctx, FrameLayout frame,
                                               View mediaView, Palette P, float unit) {
        // Side padding and the gaps between blocks share the 16-unit value, so with unit 2.0 they
        // are all 32 px.
        int pad = px(unit, P_PAD_SIDE);
        int gap = px(unit, P_GAP);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, px(unit, P_PAD_TOP), pad, px(unit, P_PAD_BOTTOM));
        frame.addView(col, new FrameLayout.LayoutParams(MATCH, MATCH));

        FrameLayout bar = new FrameLayout(ctx);
        // The badge bar has a fixed height, so the badge is centred vertically in a 44-unit strip
        // whatever its own text height is.
        col.addView(bar, lin(MATCH, px(unit, P_BAR)));
        bar.addView(newBadge(ctx, unit), frame(WRAP, WRAP, Gravity.START | Gravity.CENTER_VERTICAL));

        styleMedia(mediaView, P, px(unit, P_MEDIA_RADIUS), dp(ctx, 1));
        // The media's height comes only from its weight, so the bar and the card keep their
        // natural heights and a taller card makes the media shorter.
        LinearLayout.LayoutParams mlp = lin(MATCH, 0, 1f);   // weight=1: media chiếm phần còn lại
        mlp.topMargin = gap;
        col.addView(mediaView, mlp);

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        // The card's rounded background uses the palette's card color, so it stands out from the
        // frame background.
        card.setBackground(rounded(P.card, px(unit, P_CARD_RADIUS)));
        int cardPad = px(unit, P_CARD_PAD);
        card.setPadding(cardPad, cardPad, cardPad, cardPad);
        LinearLayout.LayoutParams clp = lin(MATCH, WRAP);
        clp.topMargin = gap;
        col.addView(card, clp);

        NativeAdViews info = new NativeAdViews();
        // The info row is added first, so it sits at the top of the card, above body, CTA and the
        // price/store row.
        addInfoRow(ctx, card, info, P, unit, P_ICON, P_ICON_RADIUS, P_ICON_GAP, P_HEADLINE, P_META, P_META_GAP);

        // The body is limited to two lines, and newText ellipsizes it with no single-line mode, so
        // it wraps before it truncates.
        info.body = newText(ctx, textPx(ctx, unit, P_BODY), Typeface.NORMAL, P.textBody, 2);
        info.body.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams blp = lin(MATCH, WRAP);
        blp.topMargin = px(unit, 14f);
        card.addView(info.body, blp);

        info.cta = newCta(ctx, unit, P_CTA_TEXT, P_CTA_RADIUS);
        // The CTA height is fixed, and newCta removes its minimum size, so 56 units is exactly its
        // height.
        LinearLayout.LayoutParams clp2 = lin(MATCH, px(unit, P_CTA_HEIGHT));
        clp2.topMargin = px(unit, 14f);
        card.addView(info.cta, clp2);

        addExtraRow(ctx, card, info, P, unit, P_EXTRA, 14f);
        return info;
    }

    /** Bố cục ngang: MEDIA (rộng cố định) | THẺ ([badge Ad] · info · body · CTA · hàng price/store). */
    private static NativeAdViews buildLandscape(Activity ctx, FrameLayout frame,
                                                View mediaView, Palette P, float unit) {
        // Landscape uses wider side padding (24) than portrait (16) and a taller bottom padding
        // (21).
        int pad = px(unit, L_PAD_SIDE);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(pad, px(unit, L_PAD_TOP), pad, px(unit, L_PAD_BOTTOM));
        frame.addView(row, new FrameLayout.LayoutParams(MATCH, MATCH));

        styleMedia(mediaView, P, px(unit, L_MEDIA_RADIUS), dp(ctx, 1));
        // The media has a fixed width and takes the row's full height, so the card alone absorbs
        // changes in screen width.
        LinearLayout.LayoutParams mfp = lin(px(unit, L_MEDIA_WIDTH), MATCH);
        row.addView(mediaView, mfp);

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(rounded(P.card, px(unit, L_PANEL_RADIUS)));
        card.setPadding(px(unit, L_PANEL_PAD_SIDE), px(unit, L_PANEL_PAD_TOP),
                px(unit, L_PANEL_PAD_SIDE), px(unit, L_PANEL_PAD_BOTTOM));
        // A zero width with weight 1 makes the card take all the width left after the padding, the
        // media and the left margin.
        LinearLayout.LayoutParams clp = lin(0, MATCH, 1f);
        clp.leftMargin = px(unit, L_GAP);
        row.addView(card, clp);

        FrameLayout bar = new FrameLayout(ctx);
        // In landscape the badge bar sits inside the card, above the info row, and not above the
        // media.
        card.addView(bar, lin(MATCH, px(unit, L_BAR)));
        bar.addView(newBadge(ctx, unit), frame(WRAP, WRAP, Gravity.START | Gravity.CENTER_VERTICAL));

        NativeAdViews info = new NativeAdViews();
        // The outer info row is returned so that its top margin can be set after it is added. The
        // cast holds because addInfoRow attaches LinearLayout.LayoutParams.
        LinearLayout metaRow = addInfoRow(ctx, card, info, P, unit, L_ICON, L_ICON_RADIUS, L_INNER_GAP, L_HEADLINE, L_META, L_META_GAP);
        ((LinearLayout.LayoutParams) metaRow.getLayoutParams()).topMargin = px(unit, 12f);

        info.body = newText(ctx, textPx(ctx, unit, L_BODY), Typeface.NORMAL, P.textBody, 2);
        info.body.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams blp = lin(MATCH, WRAP);
        blp.topMargin = px(unit, 12f);
        card.addView(info.body, blp);

        card.addView(new View(ctx), lin(MATCH, 0, 1f)); // spacer weight: đẩy CTA xuống đáy THẺ
        info.cta = newCta(ctx, unit, L_CTA_TEXT, L_CTA_RADIUS);
        // The CTA has no top margin, because the weighted spacer above it already takes up the
        // free vertical space.
        card.addView(info.cta, lin(MATCH, px(unit, L_CTA_HEIGHT)));

        // Landscape puts only 8 units above the price/store row, against 14 in portrait.
        addExtraRow(ctx, card, info, P, unit, L_EXTRA, L_EXTRA_GAP);
        return info;
    }

    /** Hàng INFO: icon | (headline + hàng meta: advertiser · sao · điểm). Trả về hàng ngoài cùng. */
    private static LinearLayout addInfoRow(Activity ctx, LinearLayout parent, NativeAdViews v,
                                                  Palette P, float unit, float iconDp, float iconRadiusDp,
                                                  float gapDp, float headlineDp,
                                                  float metaDp, float metaTopDp) {
        // Vertical centering aligns the icon with the headline stack when their heights differ.
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.HORIZONTAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(info, lin(MATCH, WRAP));

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // clipToOutline uses the rounded background's outline, so the icon drawable is clipped to
        // the same rounded corners.
        icon.setBackground(rounded(P.iconBox, px(unit, iconRadiusDp)));
        icon.setClipToOutline(true);
        int iconPx = px(unit, iconDp);
        info.addView(icon, lin(iconPx, iconPx));

        LinearLayout stack = new LinearLayout(ctx);
        stack.setOrientation(LinearLayout.VERTICAL);
        // A zero width with weight 1 makes the text stack fill the width beside the icon, so a
        // long headline ellipsizes and does not push the row wider.
        LinearLayout.LayoutParams slp = lin(0, WRAP, 1f);
        slp.leftMargin = px(unit, gapDp);
        info.addView(stack, slp);

        // The headline is a single bold line, ellipsized at its end.
        TextView headline = newText(ctx, textPx(ctx, unit, headlineDp), Typeface.BOLD, P.textPrimary, 1);
        stack.addView(headline, lin(MATCH, WRAP));

        LinearLayout meta = new LinearLayout(ctx);
        meta.setOrientation(LinearLayout.HORIZONTAL);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams metaLp = lin(MATCH, WRAP);
        metaLp.topMargin = px(unit, metaTopDp);
        stack.addView(meta, metaLp);

        float metaPx = textPx(ctx, unit, metaDp);
        TextView advertiser = newText(ctx, metaPx, Typeface.NORMAL, P.textSecondary, 1);
        // Capping the advertiser width keeps a long name from squeezing out the stars and the
        // rating text in the same row.
        advertiser.setMaxWidth(px(unit, ADVERTISER_MAX_WIDTH));
        meta.addView(advertiser, lin(WRAP, WRAP));
        TextView dot = newDot(ctx, metaPx, P.textSecondary, unit);
        meta.addView(dot, lin(WRAP, WRAP));

        // The small rating bar style keeps the stars near meta text height, and indicator mode
        // keeps them from being changed by touch.
        RatingBar stars = new RatingBar(ctx, null, android.R.attr.ratingBarStyleSmall);
        stars.setNumStars(5);
        // A 0.1 step lets fractional ratings such as 4.3 show as partly filled stars instead of
        // snapping to whole stars.
        stars.setStepSize(0.1f);
        stars.setIsIndicator(true);
        stars.setProgressTintList(ColorStateList.valueOf(P.starOn));
        // The secondary progress is tinted starOn like the primary, and only the unfilled
        // background uses starOff.
        stars.setSecondaryProgressTintList(ColorStateList.valueOf(P.starOn));
        stars.setProgressBackgroundTintList(ColorStateList.valueOf(P.starOff));
        meta.addView(stars, lin(WRAP, WRAP));
        TextView ratingText = newText(ctx, metaPx, Typeface.NORMAL, P.textSecondary, 1);
        LinearLayout.LayoutParams ratingLp = lin(WRAP, WRAP);
        // The rating text gets a 4-unit left margin, so it does not touch the last star.
        ratingLp.leftMargin = px(unit, 4f);
        meta.addView(ratingText, ratingLp);

        // The holder keeps every meta-row view, including the dot and the row itself, alongside
        // the assets that build registers with the SDK.
        v.icon = icon;
        v.headline = headline;
        v.advertiser = advertiser;
        v.metaDot = dot;
        v.stars = stars;
        v.ratingText = ratingText;
        v.metaRow = meta;
        // The outer row is returned, not the stack, so that callers can adjust its spacing from
        // the parent.
        return info;
    }

    /** Hàng phụ ở đáy thẻ, căn giữa: PRICE · STORE. */
    private static void addExtraRow(Activity ctx, LinearLayout parent, NativeAdViews views,
                                           Palette P, float unit, float sizeDp, float topDp) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Center gravity keeps price, dot and store together in the middle of the card's width.
        row.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rlp = lin(MATCH, WRAP);
        rlp.topMargin = px(unit, topDp);
        parent.addView(row, rlp);
        float extraPx = textPx(ctx, unit, sizeDp);
        TextView price = newText(ctx, extraPx, Typeface.NORMAL, P.textSecondary, 1);
        row.addView(price, lin(WRAP, WRAP));
        TextView dot = newDot(ctx, extraPx, P.textSecondary, unit);
        row.addView(dot, lin(WRAP, WRAP));
        TextView store = newText(ctx, extraPx, Typeface.NORMAL, P.textSecondary, 1);
        row.addView(store, lin(WRAP, WRAP));
        // The dot and the row are kept as well as price and store, so the holder holds every view
        // of this row.
        views.price = price;
        views.store = store;
        views.extraDot = dot;
        views.extraRow = row;
    }

    // ===== CÔNG CỤ CẤU TRÚC =====

    /** Nền bo góc cho media, thêm viền khi palette có màu viền. */
    private static void styleMedia(View mediaView, Palette P, int radius, int stroke) {
        GradientDrawable bg = rounded(P.media, radius);
        // A stroke is drawn only when the palette has a non-zero stroke color, and its width is at
        // least 1 px even if the dp conversion gives less.
        if (P.mediaStroke != 0) bg.setStroke(Math.max(1, stroke), P.mediaStroke);
        mediaView.setBackground(bg);
        // Clipping to the outline makes the media content follow the rounded corners of its
        // background.
        mediaView.setClipToOutline(true);
    }

    private static TextView newBadge(Activity ctx, float unit) {
        TextView badge = new TextView(ctx);
        badge.setText("Ad");
        // The badge size uses textPx, so the badge text never drops below 85 % of its 12 sp size.
        badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx(ctx, unit, BADGE_TEXT));
        badge.setTypeface(null, Typeface.BOLD);
        badge.setTextColor(SingleNativeLayout.COLOR_BADGE_TEXT);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        // Badge corners and padding scale with the unit, so the badge keeps its shape on any
        // screen size.
        badge.setBackground(rounded(SingleNativeLayout.COLOR_BADGE, px(unit, 6f)));
        badge.setPadding(px(unit, 8f), px(unit, 4f), px(unit, 8f), px(unit, 4f));
        // The badge is made non-clickable and non-focusable, so it takes no taps and no focus.
        badge.setClickable(false);
        badge.setFocusable(false);
        return badge;
    }

    /** Nút CTA: borderlessButtonStyle, bỏ kích thước tối thiểu, nền bo góc. */
    private static Button newCta(Activity ctx, float unit, float sizeDp, float radiusDp) {
        // The borderless style is used, so the button keeps no default background before the
        // rounded one is set.
        Button cta = new Button(ctx, null, android.R.attr.borderlessButtonStyle);
        cta.setAllCaps(false);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx(ctx, unit, sizeDp));
        cta.setTypeface(null, Typeface.BOLD);
        cta.setTextColor(SingleNativeLayout.COLOR_CTA_TEXT);
        cta.setBackground(rounded(SingleNativeLayout.COLOR_CTA, px(unit, radiusDp)));
        // Vertical padding is zero, so the label is centred within the fixed height set by the
        // layout params.
        cta.setPadding(px(unit, 12f), 0, px(unit, 12f), 0);
        cta.setMaxLines(1);
        cta.setEllipsize(TextUtils.TruncateAt.END);
        // TextView's setMin* and View's setMinimum* are separate limits, so both pairs are zeroed
        // before the fixed layout height can win.
        cta.setMinWidth(0);
        cta.setMinHeight(0);
        cta.setMinimumWidth(0);
        cta.setMinimumHeight(0);
        return cta;
    }

    /** Dấu chấm "·" ngăn cách hai mục trong một hàng. */
    private static TextView newDot(Activity ctx, float sizePx, int color, float unit) {
        // newText gives the dot the same size and color as the texts it separates.
        TextView dot = newText(ctx, sizePx, Typeface.NORMAL, color, 1);
        dot.setText("·");
        // Padding of 6 units on each side makes the visible gap between the two items.
        dot.setPadding(px(unit, 6f), 0, px(unit, 6f), 0);
        return dot;
    }

    private static TextView newText(Activity ctx, float sizePx, int style, int color, int maxLines) {
        TextView text = new TextView(ctx);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        text.setTypeface(null, style);
        text.setTextColor(color);
        text.setMaxLines(maxLines);
        // Single-line mode is set only when maxLines is 1, so multi-line texts such as the body
        // can still wrap.
        if (maxLines == 1) text.setSingleLine(true);
        // Every text from this helper ellipsizes at its end when it runs out of room.
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return text;
    }

    private static GradientDrawable rounded(int color, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        // The radius is taken in px, so callers convert it from design units first.
        d.setCornerRadius(radiusPx);
        return d;
    }

    private static LinearLayout.LayoutParams lin(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    private static LinearLayout.LayoutParams lin(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    private static FrameLayout.LayoutParams frame(int w, int h, int gravity) {
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(w, h);
        fp.gravity = gravity;
        return fp;
    }

    static int px(float unit, float dp) {
        // Rounding gives the nearest pixel. With unit 2.844, 16 design units give 45.5, which
        // rounds to 46 px.
        return Math.round(dp * unit);
    }

    /** Cỡ chữ (px) theo unit, không nhỏ hơn 85 % cỡ sp tương ứng. */
    static float textPx(Activity ctx, float unit, float sp) {
        // The result is the larger of the scaled size and 85 % of the size in sp. With a 2400 px
        // long side (unit ≈ 2.844) and scaledDensity 3, 15 gives 42.7 px against a floor of 38.25,
        // so the scaled size wins. At font scale 1.3 the floor becomes 49.7 px and wins.
        return Math.max(sp * unit, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                MIN_TEXT_SCALE * sp, ctx.getResources().getDisplayMetrics()));
    }

    /** dp thiết kế → px: unit = cạnh dài màn / 844. */
    static float unitPx(Activity ctx) {
        // For example, a 2400 px long side gives unit ≈ 2.844, so every design unit is about 2.84
        // px.
        return screenLongSidePx(ctx) / DESIGN_LONG_SIDE;
    }

    private static int screenLongSidePx(Activity ctx) {
        // Ưu tiên kích thước DecorView, sau đó kích thước cửa sổ/màn hình thật, cuối cùng DisplayMetrics.
        int width = 0, height = 0;
        try {
            // peekDecorView does not create the decor view, so before layout it may return null or
            // report a zero size, and then the next source is used.
            View decor = ctx.getWindow() == null ? null : ctx.getWindow().peekDecorView();
            if (decor != null && decor.getHeight() > 0 && decor.getWidth() > 0) {
                width = decor.getWidth();
                height = decor.getHeight();
            }
        } catch (Throwable t) {
            // Errors are reported and not rethrown, so sizing falls through to the next source.
            AarBridge.warn("khong doc duoc kich thuoc decor view: " + t.getMessage());
        }
        // The window or screen metrics are read only when the decor view gave no usable height.
        if (height <= 0) {
            try {
                // On Android R and above, the current window bounds are used. Older versions use
                // the display's real metrics, which include system bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    width = ctx.getWindowManager().getCurrentWindowMetrics().getBounds().width();
                    height = ctx.getWindowManager().getCurrentWindowMetrics().getBounds().height();
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    ctx.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    width = dm.widthPixels;
                    height = dm.heightPixels;
                }
            } catch (Throwable t) {
                AarBridge.warn("khong doc duoc kich thuoc man hinh that: " + t.getMessage());
            }
        }
        // The resource display metrics are the last fallback, used when either dimension is still
        // zero or negative.
        if (height <= 0 || width <= 0) {
            width = ctx.getResources().getDisplayMetrics().widthPixels;
            height = ctx.getResources().getDisplayMetrics().heightPixels;
        }
        return Math.max(width, height);   // cạnh dài, không phụ thuộc hướng màn
    }

    private static int dp(Activity ctx, int dp) {
        // The density product is truncated, not rounded, and the result is at least 1. With
        // density 2.75, 1 dp gives 2 px.
        return Math.max(1, (int) (dp * ctx.getResources().getDisplayMetrics().density));
    }
}
