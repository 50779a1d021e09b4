package com.b100.ads.ext;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

/**
 * Hiệu ứng trượt collapsible native lên từ dưới đáy. Chờ panel được layout,
 * đo chiều cao, đẩy panel xuống đúng bằng chiều cao đó rồi animate về 0
 * => panel trượt lên với quãng đường = chiều cao panel.
 */
public final class CollapSlideIn {

    private CollapSlideIn() {
    }

    /**
     * Does nothing for empty text or a non-positive slideMs. The animated view is the button's
     * direct parent.
     */
    public static void apply(String buttonText, final int slideMs) {
        if (buttonText == null || buttonText.isEmpty() || slideMs <= 0) {
            return;
        }
        Activity activity = AarBridge.getUnityActivity();
        if (activity == null) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            AarBridge.warn("content view khong phai ViewGroup, bo qua hieu ung truot");
            return;
        }
        Button btn = CollapHideIcon.findButtonByText((ViewGroup) content, buttonText);
        if (btn == null) {
            AarBridge.warn("khong tim thay panel collapsible native de chay hieu ung truot");
            return;
        }
        final View target = btn.getParent() instanceof View ? (View) btn.getParent() : null;
        if (target == null) {
            return;
        }
        // Chờ panel được layout rồi mới có chiều cao => đo & trượt.
        target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Re-read the observer here, because the one used at registration may no longer be
                // alive and removing from a dead observer throws.
                ViewTreeObserver vto = target.getViewTreeObserver();
                if (vto.isAlive()) {
                    // The listener is removed on the first pre-draw, so the slide is tried only
                    // once. A zero height means no slide at all.
                    vto.removeOnPreDrawListener(this);
                }
                int h = target.getHeight();
                if (h <= 0) {
                    AarBridge.warn("panel collapsible native chua co chieu cao, bo qua hieu ung truot");
                    // Returning true lets this frame draw.
                    return true;
                }
                // Đẩy panel xuống bằng chính chiều cao (ẩn dưới đáy) rồi trượt về vị trí cũ trong slideMs.
                target.setTranslationY(h);
                target.animate()
                        .translationY(0f)
                        .setDuration(slideMs)
                        .setInterpolator(new DecelerateInterpolator())
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // Sau khi trượt: đưa panel về đúng vị trí gốc và vẽ lại.
                                target.setTranslationY(0f);
                                target.requestLayout();
                                target.invalidate();
                            }
                        })
                        .start();
                AarBridge.log("collapsible native truot len tu duoi: cao " + h + "px, " + slideMs + "ms");
                return true;
            }
        });
    }
}
