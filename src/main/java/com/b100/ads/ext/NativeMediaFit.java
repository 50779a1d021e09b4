/*
 * Fits image-only native ad media into its frame, either for every NativeAdView found under the
 * Unity activity's content view or for a single view passed to apply. Each media view is handled
 * once: its inner ImageViews are forced to MATCH_PARENT with FIT_CENTER, and a layout listener
 * re-applies that when later layouts undo it, up to MAX_REFITS times. At each delay in
 * CONTENT_FIT_DELAYS_MS, every visible child is drawn into a small bitmap. The bounding box of its
 * opaque pixels is found, and the child is scaled and moved so that box fills the frame.
 * applyOnScreen and fitContent catch any Throwable and log it through AarBridge instead of
 * throwing.
 */
package com.b100.ads.ext;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Fit anh Native vao khung media: dat {@code FIT_CENTER} cho cac ImageView ben trong va phong to
 * phan noi dung anh (phan khong trong suot) cho lap day khung.
 */
public final class NativeMediaFit {

    /**
     * Caps how many deferred re-fits the layout listener may post for one media view, so a layout
     * that keeps resetting the ImageViews cannot trigger re-fits without end.
     */
    private static final int MAX_REFITS = 5;
    /** Chieu rong toi da cua bitmap dung de quet vung noi dung. */
    private static final int PROBE_WIDTH = 240;
    
    /** Pixel co alpha lon hon muc nay duoc tinh la noi dung. */
    private static final int PROBE_ALPHA = 24;
    /**
     * Weak keys let detached media views be collected; a false result from add is the once-only
     * guard in apply.
     */
    private static final Set<View> FITTED = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * The content scan is repeated because the image may be drawn or laid out late; a pass changes
     * nothing when the target scale is within 0.01 of the current one.
     */
    private static final long[] CONTENT_FIT_DELAYS_MS = {150, 500, 1200, 2500, 5000};

    private NativeMediaFit() {}
	/**
	 * Does nothing when there is no Unity activity or no content view.
	 */
	public static void applyOnScreen() {
        try {
            Activity activity = AarBridge.getUnityActivity();
            View contentView = activity == null ? null : activity.findViewById(android.R.id.content);
            if (contentView != null) {
                applyIn(contentView);
            }
        } catch (Throwable t) {
            AarBridge.error("fit anh cho native tren man hinh loi", t);
        }
    }

    /**
     * Searches depth-first and does not descend into a NativeAdView once found; media with video
     * gives isImage false, so apply returns at once.
     */
    private static void applyIn(View view) {
        if (view instanceof NativeAdView) {
            MediaView mediaView = ((NativeAdView) view).getMediaView();
            if (mediaView != null) {
                apply(mediaView, isImage(mediaView.getMediaContent()));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyIn(group.getChildAt(i));
            }
        }
    }

    static void apply(final View media, final boolean image) {
        // add is checked last, so a view is only marked as fitted when it is non-null and image; a
        // second call for the same view returns here.
        if (media == null || !image || !FITTED.add(media)) {
            return;
        }
        if (media instanceof MediaView) {
            ((MediaView) media).setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        media.setClipToOutline(true);
        fitImageViews(media, true);
        // The listener only detects (fitImageViews with apply false) and posts the real change, so
        // layout params are not modified in the middle of a layout pass.
        media.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int refits;
            private boolean logged;

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Logs the media tree once, on the first layout with a non-zero width.
                if (!logged && right > left) {
                    logged = true;
                    StringBuilder layout = new StringBuilder();
                    describe(view, "", layout);
                    AarBridge.log("khung media native:" + layout);
                }
                // The cap is tested first, so the dry-run scan is skipped after MAX_REFITS
                // re-fits.
                if (refits >= MAX_REFITS || !fitImageViews(view, false)) {
                    return;
                }
                refits++;
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        fitImageViews(media, true);
                    }
                });
            }
        });
        for (long delay : CONTENT_FIT_DELAYS_MS) {
            media.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fitContent(media);
                }
            }, delay);
        }
    }

    /**
     * Returns whether any ImageView in the subtree needed changing; with apply false it is a
     * read-only check. An ImageView with null layout params is judged only by scale type and
     * adjustViewBounds.
     */
    private static boolean fitImageViews(View view, boolean apply) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            final boolean notFilling = params != null
                    && (params.width != ViewGroup.LayoutParams.MATCH_PARENT
                    || params.height != ViewGroup.LayoutParams.MATCH_PARENT);
            final boolean dirty = notFilling
                    || imageView.getScaleType() != ImageView.ScaleType.FIT_CENTER
                    || imageView.getAdjustViewBounds();
            if (!dirty) {
                return false;
            }
            if (apply) {
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (notFilling) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    imageView.setLayoutParams(params);
                }
            }
            return true;
        }
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        boolean dirty = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Uses |= rather than a short-circuit, so every child is visited and fixed even after
            // one was found dirty.
            dirty |= fitImageViews(group.getChildAt(i), apply);
        }
        return dirty;
    }

    /**
     * Only direct children of the media view are scanned, and only once it is attached and has a
     * non-zero size.
     */
    private static void fitContent(View view) {
        try {
            if (!(view instanceof ViewGroup) || !view.isAttachedToWindow()) {
                return;
            }
            int frameW = view.getWidth();
            int frameH = view.getHeight();
            if (frameW <= 0 || frameH <= 0) {
                return;
            }
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE
                        && child.getWidth() > 0 && child.getHeight() > 0) {
                    fitChild(child, frameW, frameH);
                }
            }
        } catch (Throwable t) {
            AarBridge.error("phong to anh trong khung media loi", t);
        }
    }

    /**
     * View.draw renders the child's own content without the scale and translation set below, so
     * repeated passes measure the same untransformed box in child coordinates.
     */
    private static void fitChild(View child, int frameW, int frameH) {
        int childW = child.getWidth();
        int childH = child.getHeight();
        // Downscale factor so the probe is at most PROBE_WIDTH wide and is never enlarged. For
        // example, a 960x540 child gives probeScale 0.25 and a 240x135 probe, while a 200-wide
        // child keeps probeScale 1.
        float probeScale = Math.min(1f, PROBE_WIDTH / (float) childW);
        int probeW = Math.max(1, Math.round(childW * probeScale));
        int probeH = Math.max(1, Math.round(childH * probeScale));
        Bitmap bmp = Bitmap.createBitmap(probeW, probeH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.scale(probeScale, probeScale);
        child.draw(canvas);
        int[] pixel = new int[probeW * probeH];
        bmp.getPixels(pixel, 0, probeW, 0, 0, probeW, probeH);
        bmp.recycle();

        // Bounds start past the far edges and at -1, so the first content pixel sets all four;
        // right still at -1 after the scan means no content was found, and the child is left
        // untouched.
        int left = probeW;
        int top = probeH;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < probeH; y++) {
            for (int x = 0; x < probeW; x++) {
                // The unsigned shift takes the alpha byte of the ARGB pixel as 0..255, so only
                // pixels with alpha 25 or more count as content.
                if ((pixel[y * probeW + x] >>> 24) > PROBE_ALPHA) {
                    if (x < left) {
						left = x;
					}
                    if (x > right) {
						right = x;
					}
                    if (y < top) {
						top = y;
					}
                    if (y > bottom) {
						bottom = y;
					}
                }
            }
        }
        if (right < 0) {
            return;
        }
        // Maps probe bounds back to child pixels. Right and bottom are inclusive, hence +1. With
        // probeScale 0.25, x 10..229 becomes 40..920, a content width of 880.
        float boTrai = left / probeScale;
        float boTren = top / probeScale;
        float boPhai = (right + 1) / probeScale;
        float boDay = (bottom + 1) / probeScale;
        float contentW = boPhai - boTrai;
        float contentH = boDay - boTren;
        // Keeps the aspect ratio and makes the content fit inside the frame. For example, frame
        // 960x540 with content 880x400 gives min(1.09, 1.35) = 1.09, so the width fills and the
        // height stays letterboxed.
        float scale = Math.min(frameW / contentW, frameH / contentH);
        // A scale within 2% of 1 snaps to 1, and the translation below is then reset to 0.
        if (Math.abs(scale - 1f) < 0.02f) {
            scale = 1f;
        }
        // Skips when the current scale already matches, so the later delayed passes do not reset
        // the pivot or log again.
        if (Math.abs(child.getScaleX() - scale) < 0.01f) {
            return;
        }
        float pivotX = (boTrai + boPhai) / 2f;
        float pivotY = (boTren + boDay) / 2f;
        child.setPivotX(pivotX);
        child.setPivotY(pivotY);
        child.setScaleX(scale);
        child.setScaleY(scale);
        // The pivot stays fixed while scaling, so the content centre lands at child left + pivot +
        // translation; this translation places it at the frame centre.
        child.setTranslationX(scale == 1f ? 0 : frameW / 2f - child.getLeft() - pivotX);
        child.setTranslationY(scale == 1f ? 0 : frameH / 2f - child.getTop() - pivotY);
        AarBridge.log(String.format(Locale.US,
                "phong to noi dung khung media x%.2f (%s, anh %dx%d, khung %dx%d)",
                scale, child.getClass().getName(), Math.round(contentW), Math.round(contentH),
                frameW, frameH));
    }

    /** Mo ta cay view cua khung media de ghi log. */
    private static void describe(View view, String indent, StringBuilder into) {
        // Writes one line per view, indented two spaces per depth, with its size and raw layout
        // param values, where -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        into.append('\n').append(indent).append(view.getClass().getName())
                .append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            into.append(" lp=").append(lp.width).append(',').append(lp.height);
        }
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            into.append(" scale=").append(iv.getScaleType());
			if (iv.getDrawable() != null) {
				into.append(" drawable=").append(iv.getDrawable().getIntrinsicWidth())
					.append('x').append(iv.getDrawable().getIntrinsicHeight());
			}
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", into);
            }
        }
    }

    /** La anh neu co noi dung ma khong co video. */
    static boolean isImage(MediaContent mediaContent) {
        // Null content counts as not an image, so apply skips the view.
        return mediaContent != null && !mediaContent.hasVideoContent();
	}

    /**
     * An ImageView always counts as an image, and a MediaView is judged by its content. Any other
     * view counts only when the caller assumes an image and no video-rendering view is in its
     * subtree.
     */
    static boolean isImage(View view, boolean assumeImage) {
        if (view instanceof ImageView) {
            return true;
        }
        if (view instanceof MediaView) {
            return isImage(((MediaView) view).getMediaContent());
        }
        return assumeImage && !hasVideoView(view);
    }

    /** Tim TextureView / SurfaceView / VideoView trong cay view. */
    private static boolean hasVideoView(View view) {
        // Searches depth-first and returns on the first match.
        if (view instanceof TextureView || view instanceof SurfaceView
                || view instanceof VideoView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasVideoView(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
