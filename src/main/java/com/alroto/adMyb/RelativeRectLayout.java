/*
 * Places each child in a rectangle whose four edges come from string anchors, resolved against the
 * parent size and shifted by pixel offsets, all read from the child's layout attributes. onMeasure
 * and onLayout compute the same edges, the first to measure the child at exactly that size and the
 * second to place it. Focus is blocked throughout: descendants cannot take it, and focus and
 * scroll requests from children are dropped.
 */
package com.alroto.adMyb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RelativeRectLayout extends ViewGroup {

    public RelativeRectLayout(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public RelativeRectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public RelativeRectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Does nothing, so a child that becomes focusable is never reported up the hierarchy.
     */
    @Override
    public void focusableViewAvailable(View v) {}

    /**
     * Skipping super means the focused child is neither recorded here nor reported to the parent.
     */
    @Override
    public void requestChildFocus(View child, View focused) {}

    /**
     * Returning false means no ancestor is asked to scroll a child's rectangle into view.
     */
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return false;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // With no anchors, left and top fall back to 0 and right and bottom to the full size, so
        // such a child fills the parent.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Params from another layout keep only width and height. Their anchors are null and
        // offsets 0, so the child fills the parent.
        return new LayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any other params type fails here and is converted by the method above when the child is
        // added.
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent always takes the full spec sizes whatever their mode, and every anchor is
        // resolved against them.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // On a 1080x1920 parent, left "0.1" and right "0.9" resolve to 108 and 972, so the
            // child is measured at exactly 864 wide.
            float left = LayoutParams.parseAnchor(lp.leftAnchorRaw, w, w, h, 0f) + lp.leftOffset;
            float right = LayoutParams.parseAnchor(lp.rightAnchorRaw, w, w, h, 1f) + lp.rightOffset;
            float top = LayoutParams.parseAnchor(lp.topAnchorRaw, h, w, h, 0f) + lp.topOffset;
            float bottom = LayoutParams.parseAnchor(lp.bottomAnchorRaw, h, w, h, 1f) + lp.bottomOffset;

            int width = (int) (right - left);
            int height = (int) (bottom - top);

            // Crossed anchors, with right resolving left of left, would give a negative size, so
            // it is clamped to zero.
            if (width < 0) width = 0;
            if (height < 0) height = 0;

            child.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Edges are recomputed from the final bounds, and offsets count from this layout's own
        // top-left corner. Each float edge is truncated by the int cast.
        int w = r - l;
        int h = b - t;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            float left = LayoutParams.parseAnchor(lp.leftAnchorRaw, w, w, h, 0f) + lp.leftOffset;
            float right = LayoutParams.parseAnchor(lp.rightAnchorRaw, w, w, h, 1f) + lp.rightOffset;
            float top = LayoutParams.parseAnchor(lp.topAnchorRaw, h, w, h, 0f) + lp.topOffset;
            float bottom = LayoutParams.parseAnchor(lp.bottomAnchorRaw, h, w, h, 1f) + lp.bottomOffset;

            child.layout((int) left, (int) top, (int) right, (int) bottom);
        }
    }

    /**
     * Per-child anchors kept as raw strings, with offsets in pixels. A null or empty anchor makes
     * that edge fall back to the parent's start or end.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public String leftAnchorRaw;
        public String rightAnchorRaw;
        public String topAnchorRaw;
        public String bottomAnchorRaw;

        public float leftOffset = 0f;
        public float rightOffset = 0f;
        public float topOffset = 0f;
        public float bottomOffset = 0f;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * getDimension converts the offset attributes to pixels, and absent anchors read as null.
         * The TypedArray is recycled once all eight have been read.
         */
        public LayoutParams(Context ctx, AttributeSet attrs) {
            super(ctx, attrs);

            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.RelativeRectLayout_Layout);

            leftAnchorRaw = a.getString(R.styleable.RelativeRectLayout_Layout_left_anchor);
            rightAnchorRaw = a.getString(R.styleable.RelativeRectLayout_Layout_right_anchor);
            topAnchorRaw = a.getString(R.styleable.RelativeRectLayout_Layout_top_anchor);
            bottomAnchorRaw = a.getString(R.styleable.RelativeRectLayout_Layout_bottom_anchor);

            leftOffset = a.getDimension(R.styleable.RelativeRectLayout_Layout_left_offset, 0f);
            rightOffset = a.getDimension(R.styleable.RelativeRectLayout_Layout_right_offset, 0f);
            topOffset = a.getDimension(R.styleable.RelativeRectLayout_Layout_top_offset, 0f);
            bottomOffset = a.getDimension(R.styleable.RelativeRectLayout_Layout_bottom_offset, 0f);

            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        // Suffixes: "w"/"h" scale parent width/height, "wh"/"hw" scale their difference; bare numbers scale base.
        public static float parseAnchor(String raw, float base, int pw, int ph, float fallbackRatio) {
            // Null or empty input, and any number that fails to parse, both give base times
            // fallbackRatio. For example, "h" alone leaves an empty number and falls back.
            if (TextUtils.isEmpty(raw)) {
                return base * fallbackRatio;
            }

            // Case and surrounding spaces are ignored, so " 0.5W " reads as half the parent width.
            raw = raw.trim().toLowerCase();

            try {
                // The two-letter suffixes are tested first because "wh" also ends in "h" and "hw"
                // in "w". With pw 1920 and ph 1080, "0.1wh" gives 84 and "0.1hw" gives -84.
                if (raw.endsWith("wh")) {
                    float ratio = Float.parseFloat(raw.substring(0, raw.length() - 2));
                    return (pw - ph) * ratio;
                } else if (raw.endsWith("hw")) {
                    float ratio = Float.parseFloat(raw.substring(0, raw.length() - 2));
                    return (ph - pw) * ratio;
                } else if (raw.endsWith("w")) {
                    float ratio = Float.parseFloat(raw.substring(0, raw.length() - 1));
                    return pw * ratio;
                } else if (raw.endsWith("h")) {
                    float ratio = Float.parseFloat(raw.substring(0, raw.length() - 1));
                    return ph * ratio;
                } else {
                    // Callers pass the width as base for left and right and the height for top and
                    // bottom. So "0.5" as a top anchor on a 1920-high parent gives 960.
                    float ratio = Float.parseFloat(raw);
                    return base * ratio;
                }
            } catch (NumberFormatException e) {
                return base * fallbackRatio;
            }
        }
    }
}
