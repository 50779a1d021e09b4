/*
 * Finds a Button inside a view tree by exact text, searching depth first. A match nested in an
 * earlier child therefore wins over a later sibling.
 */
package com.b100.ads.ext;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Tìm nút của native collapsible theo chữ trên nút.
 */
final class CollapHideIcon {
    private CollapHideIcon() {}

    /** Duyệt theo chiều sâu, trả về Button đầu tiên có chữ đúng bằng {@code text}, hoặc null. */
    static Button findButtonByText(ViewGroup group, String text) {
        if (group == null || text == null) {
            return null;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares the whole CharSequence, so styled text still matches, while
            // "Skip " does not match "Skip".
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButtonByText((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
