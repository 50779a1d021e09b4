package com.b100.ads.ext;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Đặt 1 lớp phủ (màu đơn hoặc gradient) chặn chạm ở phần dưới vùng collapsible native.
 * Lớp phủ được chèn làm anh em ngay trước collapsible native trong content.
 * Có thể thêm 2 dải chặn chạm ở 2 góc dưới, hai bên collapsible native.
 */
public final class CollapOverlay {

    /** Vị trí các điểm màu của gradient (0 = màu trên, 1 = màu dưới). */
    private static final float[] GRADIENT_STOPS = {
            0.000f, 0.251f, 0.702f, 0.804f, 0.871f, 0.918f, 0.953f, 0.973f, 1.000f
    };

    /**
     * Weak references keep these static fields from holding a removed view, and its activity,
     * alive. Each one is cleared on hide or when the panel detaches.
     */
    private static WeakReference<View> overlayRef;
    // 2 dải (trái + phải) đặt ở góc dưới để chặn chạm hai bên collapsible native.
    // Gỡ cùng lớp phủ khi ẩn.
    private static WeakReference<View> blockerLeftRef;
    private static WeakReference<View> blockerRightRef;

    private CollapOverlay() {
    }

    /**
     * Đặt lớp phủ cho collapsible native. {@code heightFraction} (0<x<1) = tỉ lệ chiều cao
     * lớp phủ theo chiều cao content; ngoài khoảng đó = phủ kín.
     * {@code sideFraction} (&gt;0) = bề ngang mỗi dải chặn chạm hai bên, theo tỉ lệ
     * chiều rộng content.
     */
    public static void show(String buttonText, int topArgb, int bottomArgb, float heightFraction, int fadeMs, float sideFraction) {
        // Any earlier overlay and its bars are removed first, so at most one set exists. A null or
        // empty text therefore just clears what was shown.
        hide();
        if (buttonText == null || buttonText.isEmpty()) {
            return;
        }
        Activity activity = AarBridge.getUnityActivity();
        if (activity == null) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            AarBridge.warn("content view khong phai ViewGroup, bo qua lop phu collapsible native");
            return;
        }
        final ViewGroup group = (ViewGroup) content;
        View child = CollapHideIcon.findButtonByText(group, buttonText);
        if (child == null) {
            AarBridge.warn("khong tim thay collapsible native de dat lop phu");
            return;
        }
        // Climb from the found button to the ancestor that is a direct child of content. The
        // insertion index below depends on that ancestor.
        while (child.getParent() instanceof View && child.getParent() != group) {
            child = (View) child.getParent();
        }
        // The loop also stops at a parent that is not a View, so this check catches a button
        // outside content.
        if (child.getParent() != group) {
            AarBridge.warn("collapsible native khong nam truc tiep trong content, bo qua lop phu");
            return;
        }

        final View panel = child;
        final View overlay = new View(activity);
        if (topArgb == bottomArgb) {
            overlay.setBackgroundColor(bottomArgb);
        } else {
            overlay.setBackground(buildGradient(topArgb, bottomArgb));
        }
        // Chặn sự kiện chạm để không lọt xuống view bên dưới.
        overlay.setClickable(true);
        // Consuming every event keeps touches from reaching the views beneath the overlay.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Chiều cao lớp phủ = tỉ lệ chiều cao content, tính từ đáy.
        int ch;
        if (heightFraction > 0f && heightFraction < 1f) {
            // Before the first layout the content height is 0, so screen height stands in. For
            // example, 2000px × 0.25 gives 500px, and max(1, …) keeps a tiny fraction from giving
            // 0.
            int contentH = group.getHeight() > 0 ? group.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
            ch = Math.max(1, Math.round(contentH * heightFraction));
        } else {
            // Fractions of 0 or less, 1 or more, or NaN fill the whole height. MATCH_PARENT is
            // negative, so the log below takes the full-screen branch.
            ch = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ch);
        lp.gravity = Gravity.BOTTOM;
        // Chèn đúng vị trí collapsible native => lớp phủ nằm dưới collapsible native về z.
        group.addView(overlay, group.indexOfChild(panel), lp);
        if (fadeMs > 0) {
            overlay.setAlpha(0f);
            overlay.animate().alpha(1f).setDuration(fadeMs).start();
        }
        overlayRef = new WeakReference<View>(overlay);
        // This must run after the overlay is inserted, because the bars read the panel's index
        // again.
        addTouchBlockers(activity, group, panel, ch, sideFraction);
        // Khi collapsible native bị gỡ khỏi window, dọn lớp phủ ngay thay vì chờ hide().
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Không cần xử lý khi gắn lại.
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The listener removes itself, so one detach triggers one cleanup and re-attaching
                // does not repeat it.
                v.removeOnAttachStateChangeListener(this);
                // The removal is deferred so the hierarchy is not changed while the detach is
                // still being dispatched.
                group.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only while this overlay is still the one shown: a hide() or show() since
                        // then has removed it, and the bars now belong to a newer overlay.
                        if (overlayRef != null && overlayRef.get() == overlay) {
                            removeOverlay(overlay);
                        }
                    }
                });
            }
        });
        AarBridge.log("da dat lop phu cho collapsible native, " + (ch > 0 ? "cao " + ch + "px" : "kin man hinh"));
    }

    /**
     * Adds no bars when sideFraction is 0 or less, or when the rounded width is 0. For example,
     * 1080px × 0.1 gives two bars of 108px each.
     */
    private static void addTouchBlockers(Activity activity, ViewGroup group, View anchor, int overlayH, float sideFraction) {
        // sideFraction = tỉ lệ bề ngang mỗi dải so với chiều rộng content
        // (hoặc chiều rộng màn hình khi content chưa có kích thước).
        if (sideFraction <= 0f) {
            return;
        }
        int groupW = group.getWidth() > 0 ? group.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int blockedW = Math.round(groupW * sideFraction);
        if (blockedW <= 0) {
            return;
        }
        // The bar height follows the panel once it is measured, else the overlay height. A
        // full-height overlay (-1) makes the bars match parent too.
        int barH = anchor.getHeight() > 0 ? anchor.getHeight() : overlayH;
        blockerLeftRef = new WeakReference<View>(addBlocker(activity, group, anchor, blockedW, barH, Gravity.BOTTOM | Gravity.LEFT));
        blockerRightRef = new WeakReference<View>(addBlocker(activity, group, anchor, blockedW, barH, Gravity.BOTTOM | Gravity.RIGHT));
        AarBridge.log("da chan cham 2 dai hai ben collapsible native, moi dai " + blockedW + "px");
    }

    private static View addBlocker(Activity activity, ViewGroup group, View anchor, int width, int height, int gravity) {
        View blocker = new View(activity);
        blocker.setClickable(true);
        blocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = gravity;
        // Index + 1 puts each bar directly above the panel in z-order, unlike the overlay. The
        // right bar lands between the panel and the left bar.
        group.addView(blocker, group.indexOfChild(anchor) + 1, lp);
        return blocker;
    }

    /**
     * GradientDrawable spaces the nine colors evenly, so GRADIENT_STOPS shapes the curve. At 1/8
     * of the height the color is 25.1% of the way to the bottom color.
     */
    private static GradientDrawable buildGradient(int topArgb, int bottomArgb) {
        int[] colors = new int[GRADIENT_STOPS.length];
        for (int i = 0; i < GRADIENT_STOPS.length; i++) {
            colors[i] = blend(topArgb, bottomArgb, GRADIENT_STOPS[i]);
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return drawable;
    }

    /**
     * This is a per-channel linear mix that includes alpha. For example, alpha from 0 to 255 at
     * 0.251 gives 64.
     */
    private static int blend(int from, int to, float fraction) {
        int a = Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }

    /** Gỡ lớp phủ và 2 dải chặn chạm. */
    public static void hide() {
        // The reference is cleared before removal, so the next show starts clean even if the view
        // was already collected.
        View overlay = overlayRef != null ? overlayRef.get() : null;
        overlayRef = null;
        removeOverlay(overlay);
    }

    private static void removeOverlay(View expected) {
        // Gỡ 2 dải trái/phải trước.
        removeBlockers();
        // The bars are removed even when the overlay is already gone.
        if (expected == null) {
            return;
        }
        ViewGroup group = (expected.getParent() instanceof ViewGroup)
                ? (ViewGroup) expected.getParent() : null;
        if (group != null) {
            group.removeView(expected);
        }
        if (overlayRef != null && overlayRef.get() == expected) {
            overlayRef = null;
        }
    }

    private static void removeBlockers() {
        removeBlocker(blockerLeftRef);
        removeBlocker(blockerRightRef);
        blockerLeftRef = null;
        blockerRightRef = null;
    }

    private static void removeBlocker(WeakReference<View> ref) {
        View v = ref != null ? ref.get() : null;
        if (v == null) {
            return;
        }
        ViewGroup vg = (v.getParent() instanceof ViewGroup) ? (ViewGroup) v.getParent() : null;
        if (vg != null) {
            vg.removeView(v);
        }
    }
}
