/*
 * Checks under Robolectric that each built-in template id inflates into a NativeAdView. Its first
 * child must be a RelativeRectLayout holding the headline and call-to-action text views, and after
 * an exact 400 by 400 measure the headline must get a positive width from its anchors. The test
 * then checks the small square's extra body, icon and media views, and what an unknown id resolves
 * to.
 */
package com.alroto.adMyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdTemplateRegistryTest {

    @Test
    public void builtInTemplatesInflateWithTheirAssetViews() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int[] templates = {AdTemplateRegistry.Small_Square, AdTemplateRegistry.Medium_Square,
                AdTemplateRegistry.Small_Landscape, AdTemplateRegistry.Medium_Portrait,
                AdTemplateRegistry.ExtraSmall_Square, AdTemplateRegistry.Bait};
        for (int template : templates) {
            NativeAdView view = AdTemplateRegistry.getLayoutView(context, template);
            assertTrue(view.getChildAt(0) instanceof RelativeRectLayout);
            assertTrue(view.findViewById(R.id.adLayout_headline) instanceof TextView);
            assertTrue(view.findViewById(R.id.adLayout_cta) instanceof TextView);
            View layout = view.getChildAt(0);
            // Measuring the inner layout rather than the ad view is enough to run the anchor
            // arithmetic on every child before widths are read.
            layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            assertTrue("headline placed by its anchors", view.findViewById(R.id.adLayout_headline).getMeasuredWidth() > 0);
        }
        NativeAdView square = AdTemplateRegistry.getLayoutView(context, AdTemplateRegistry.Small_Square);
        assertTrue(square.findViewById(R.id.adLayout_body) instanceof TextView);
        assertTrue(square.findViewById(R.id.adLayout_icon) instanceof ImageView);
        assertTrue(square.findViewById(R.id.adLayout_media) instanceof MediaView);
        // An id that has neither a layout nor a JSON template falls back to the small square.
        assertNotNull(AdTemplateRegistry.getLayoutView(context, 99).findViewById(R.id.adLayout_media));
        // Id 99 is expected to resolve to the template_square_xs resource, the same layout that
        // getLayoutView used for it just above.
        assertEquals(R.layout.template_square_xs, AdTemplateRegistry.getLayoutRes(99));
    }
}
