package com.b100.ads.ext;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Dong body / xep hang sao cho collapsible native:
 * - CO body  -> dien body, an sao.
 * - KHONG body -> an body, hien so sao cua quang cao tren RatingBar (5 sao).
 */
public final class CollapStarRating {

    // Mau sao va mau ranh rong.
    static final int STAR_COLOR = 0xFFFFB400;
    static final int STAR_EMPTY_COLOR = 0xFFD9D9D9;

    private CollapStarRating() {
    }

    public static void apply(String buttonText, String nativeId) {
        if (buttonText == null || buttonText.isEmpty()) {
            return;
        }
        Activity activity = AarBridge.getUnityActivity();
        if (activity == null) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            AarBridge.warn("content view khong phai ViewGroup, bo qua dong body / sao");
            return;
        }
        ViewGroup group = (ViewGroup) content;
        View child = CollapHideIcon.findButtonByText(group, buttonText);
        if (child == null) {
            AarBridge.warn("khong tim thay collapsible native de dat dong body / sao");
            return;
        }
        while (child.getParent() instanceof View && child.getParent() != group) {
            child = (View) child.getParent();
        }
        // The ancestor that sits directly in content must itself be the NativeAdView.
        if (!(child instanceof NativeAdView)) {
            AarBridge.warn("collapsible native khong phai NativeAdView, bo qua dong body / sao");
            return;
        }
        NativeAd ad = AarBridge.getNativeAd(nativeId);
        if (ad == null) {
            return;
        }
        NativeAdView adView = (NativeAdView) child;
        RatingBar ratingBar = findRatingBar(adView);
        View bodyView = adView.getBodyView();
        // The star view is registered only when bind actually shows the bar.
        if (bind(bodyView, ratingBar, ad.getBody(), ad.getStarRating())) {
            adView.setStarRatingView(ratingBar);
        }
    }

    /**
     * Dong body hoac xep hang sao theo rule:
     * - CO body  -> dien body (tu rut so dong cho vua panel), RatingBar AN.
     * - KHONG body -> body an, hien sao neu rating > 0.
     * Tra true khi hien rating (de caller goi adView.setStarRatingView).
     */
    static boolean bind(View bodyView, View ratingBarView, String body, Double rating) {
        // A whitespace-only body counts as no body. A body view that is not a TextView also means
        // no body, so stars may show.
        boolean hasBody = bodyView instanceof TextView
                && body != null && body.trim().length() > 0;
        if (bodyView instanceof TextView) {
            if (hasBody) {
                TextView bodyText = (TextView) bodyView;
                bodyText.setText(body);
                bodyView.setVisibility(View.VISIBLE);
                // Giam khoang trong dong cua font de FIT de hon.
                bodyText.setIncludeFontPadding(false);
                fitLines(bodyText);
            } else {
                bodyView.setVisibility(View.GONE);
            }
        }
        // With no RatingBar found, nothing is shown and false is returned.
        if (!(ratingBarView instanceof RatingBar)) {
            return false;
        }
        RatingBar bar = (RatingBar) ratingBarView;
        // A body always wins over the rating. A null, zero or negative rating keeps the bar
        // hidden.
        if (!hasBody && rating != null && rating > 0) {
            bar.setIsIndicator(true);
            int stars = 5;
            bar.setNumStars(stars);
            bar.setStepSize(0.1f);
            // The rating is clamped to 5 stars, so 5.3 shows as 5. Step 0.1 keeps 4.3 from
            // snapping to half stars.
            bar.setRating((float) Math.min(stars, rating));
            bar.setProgressTintList(ColorStateList.valueOf(STAR_COLOR));
            bar.setSecondaryProgressTintList(ColorStateList.valueOf(STAR_COLOR));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(STAR_EMPTY_COLOR));
            bar.setVisibility(View.VISIBLE);
            AarBridge.log("collapsible native khong co body -> hien " + rating + " sao");
            return true;
        } else {
            bar.setVisibility(View.GONE);
            return false;
        }
    }

    /** Body luôn vừa panel: mỗi lần layout mà chữ còn tràn qua đáy panel -> rút 1
     *  dòng maxLines (post), lặp tới khi vừa hoặc còn 1 dòng.
     *  Lắng nghe layout change vì lúc bind view chưa có kích thước. */
    static void fitLines(final TextView text) {
        // setMaxLines triggers a new layout, so the change is posted outside the layout pass. That
        // new layout fires this listener again until the text fits or reaches 1 line.
        text.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int oL, int oT, int oR, int oB) {
                View parent = v.getParent() instanceof View ? (View) v.getParent() : null;
                if (parent == null) {
                    return;
                }
                // Counted from the lines laid out, since an unset max is Integer.MAX_VALUE.
                final int lines = Math.min(text.getMaxLines(), text.getLineCount());
                // b is the text's bottom in parent coordinates. With a parent 200px tall and
                // bottom padding 10, a bottom of 195 shrinks the text and 190 does not.
                if (lines > 1 && b > parent.getHeight() - parent.getPaddingBottom()) {
                    text.post(new Runnable() {
                        @Override
                        public void run() {
                            text.setMaxLines(lines - 1);
                        }
                    });
                }
            }
        });
    }

    /**
     * Depth-first search that returns the first RatingBar found, or null.
     */
    static RatingBar findRatingBar(View view) {
        if (view instanceof RatingBar) {
            return (RatingBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RatingBar found = findRatingBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
