/*
 * Holds one full-window FrameLayout that hosts the ad views. init creates it and adds it to the
 * activity's decor view to fill the window. AdWrapper adds its views to it only while isReady
 * reports the overlay non-null and attached. cleanup detaches it, drops its children and clears
 * the field. The overlay and all its children block focus, so the ads cannot take it from the
 * activity's own views.
 */
package com.alroto.adMyb;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class GlobalOverlayManager {
    public static FrameLayout overlayView;

    public static void init(Context context, Activity activity) {
        overlayView = new FrameLayout(context);
        overlayView.setFocusable(false);
        overlayView.setFocusableInTouchMode(false);
        overlayView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (overlayView.getParent() == null) {
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );
            params.gravity = Gravity.START | Gravity.TOP;
            decor.addView(overlayView, params);
        }
    }

    public static boolean isReady() {
        return overlayView != null && overlayView.isAttachedToWindow();
    }

    public static void cleanup() {
        if (overlayView != null) {
            try {
                if (overlayView.getParent() != null) {
                    ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                }
                overlayView.removeAllViews();
            } catch (Exception ignored) {}
            overlayView = null;
        }
    }
}
