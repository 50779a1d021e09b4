package com.b100.ads.ext;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * View slots of a native ad that a {@link NativeAdSource} fills in for one ad.
 *
 * <p>Optional slots may be null; the helper methods only touch what is present.
 * With {@link #collapseMissing} set, slots whose data is missing are hidden (GONE)
 * instead of kept as empty space.
 */
public final class NativeAdViews {

    /** The root card. */
    public FrameLayout root;

    /** The media container. */
    public View media;

    /** The icon slot. */
    public ImageView icon;

    /** The headline/title. */
    public TextView headline;

    /** The body/description. */
    public TextView body;

    /** The advertiser line; may be null. */
    public TextView advertiser;

    /** The call-to-action. */
    public Button cta;

    /** The store and price slots; may be null. */
    public TextView store;
    public TextView price;

    /**
     * The rating widgets and the meta row holding them, plus the dot separating the
     * advertiser from the rating; may be null.
     */
    public RatingBar stars;
    public TextView ratingText;
    public View metaRow;
    public TextView metaDot;

    /**
     * The row holding store and price, plus the dot separating them; may be null.
     */
    public View extraRow;
    public TextView extraDot;

    /**
     * Whether a missing body or icon is hidden with GONE (true) or INVISIBLE (false).
     */
    public boolean collapseMissing;

    /**
     * When the icon is missing, keep the icon slot visible with no image instead of
     * hiding it.
     */
    public boolean keepIconSlot;

    /** Gravity and margin for the AdChoices icon. */
    public int adChoicesGravity;

    public int adChoicesMargin;

    /** Sets headline/advertiser/body/cta; missing optional values hide their slots. */
    public void setTexts(String headline, String advertiser, String body, String cta) {
        // headline, body, cta and icon are used without null checks and must be set; only the
        // other slots may be null.
        this.headline.setText(headline);
        if (this.advertiser != null) {
            // Only advertiser is trimmed; a blank body or CTA is shown as empty text.
            setOrHide(this.advertiser, blankToNull(advertiser), View.GONE);
        }
        // a missing body stays INVISIBLE unless collapseMissing; a missing CTA always does
        setOrHide(this.body, body, collapseMissing ? View.GONE : View.INVISIBLE);
        // INVISIBLE keeps the CTA's space so the layout does not shift.
        setOrHide(this.cta, cta, View.INVISIBLE);
        // Must run after the slots are set, as it reads their current visibility.
        updateMeta();
    }

    /**
     * Sets optional rating/price/store data; a missing value hides just that slot.
     * No rating hides both the stars and the number.
     */
    public void setExtras(Double rating, String price, String store) {
        // With no stars slot, the rating text is left untouched.
        if (this.stars != null) {
            // A rating of 0 or less counts as no rating.
            boolean hasRating = rating != null && rating > 0;
            if (hasRating) {
                this.stars.setRating(rating.floatValue());
                this.stars.setVisibility(View.VISIBLE);
                if (this.ratingText != null) {
                    // Uses the device locale, so 4.25 shows "4.3", or "4,3" where the comma is the
                    // decimal sign.
                    this.ratingText.setText(String.format(
                            Locale.getDefault(), "%.1f", rating));
                    this.ratingText.setVisibility(View.VISIBLE);
                }
            } else {
                this.stars.setVisibility(View.GONE);
                if (this.ratingText != null) this.ratingText.setVisibility(View.GONE);
            }
        }
        if (this.price != null) setOrHide(this.price, blankToNull(price), View.GONE);
        if (this.store != null) setOrHide(this.store, blankToNull(store), View.GONE);
        updateMeta();
        // Both rows are recomputed, since the stars affect the meta row and price and store the
        // extra row.
        updateExtra();
    }

    /**
     * Sets the icon. On {@code ok=false}: with {@link #keepIconSlot} the slot stays
     * visible with no image; otherwise it is hidden (GONE, or INVISIBLE without
     * {@link #collapseMissing}). On {@code ok=true} it shows {@code drawable}.
     */
    public void setIcon(boolean ok, Drawable drawable) {
        if (!ok) {
            // The slot stays visible with any previous image cleared.
            if (keepIconSlot) {
                icon.setImageDrawable(null);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(collapseMissing ? View.GONE : View.INVISIBLE);
            }
            return;
        }
        icon.setImageDrawable(drawable);
        icon.setVisibility(View.VISIBLE);
    }

    /** Shows the meta row only if at least one part (advertiser/rating) is visible, and the dot only if both. */
    private void updateMeta() {
        boolean showAdv = isShown(advertiser);
        boolean showStars = isShown(stars);
        if (metaDot != null) {
            metaDot.setVisibility(showAdv && showStars ? View.VISIBLE : View.GONE);
        }
        if (metaRow != null) {
            metaRow.setVisibility(showAdv || showStars ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the extra row only if at least one part (store/price) is visible, and the dot only if both. */
    private void updateExtra() {
        boolean showStore = isShown(store);
        boolean showPrice = isShown(price);
        if (extraDot != null) {
            extraDot.setVisibility(showStore && showPrice ? View.VISIBLE : View.GONE);
        }
        if (extraRow != null) {
            extraRow.setVisibility(showStore || showPrice ? View.VISIBLE : View.GONE);
        }
    }

    /** A slot counts as present only if it exists and is currently visible. */
    private static boolean isShown(View v) {
        // Checks only the view's own flag, not its parents, unlike View.isShown().
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private static String blankToNull(String value) {
        return (value == null || value.trim().isEmpty()) ? null : value;
    }

    private static void setOrHide(TextView view, String value, int collapsedVisibility) {
        if (value != null) {
            view.setText(value);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(collapsedVisibility);
        }
    }
}
