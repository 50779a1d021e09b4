// Stand-in for Google Mobile Ads' MediaContent (see README): the main image, or a video with its
// controller.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public class MediaContent {
    private final Drawable mainImage;
    private final float duration;
    private final VideoController videoController;

    public MediaContent(Drawable mainImage, float duration, VideoController videoController) {
        this.mainImage = mainImage;
        this.duration = duration;
        this.videoController = videoController;
    }

    public boolean hasVideoContent() {
        return videoController != null;
    }

    public float getDuration() {
        return duration;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public Drawable getMainImage() {
        return mainImage;
    }
}
