// Stand-in for Google Mobile Ads' MediaView (see README): shows the main image in an ImageView
// child, or a video surface (TextureView) whose controller plays for the creative's duration.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;

public class MediaView extends FrameLayout {
    private MediaContent mediaContent;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaContent(MediaContent content) {
        mediaContent = content;
        removeAllViews();
        if (content == null) {
            return;
        }
        LayoutParams fill = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (content.hasVideoContent()) {
            // The TextureView stays blank because no video is decoded. The start and end are only
            // timed posts to the controller, with the end after duration seconds (15 gives 15000
            // ms).
            addView(new TextureView(getContext()), fill);
            VideoController controller = content.getVideoController();
            post(controller::play);
            postDelayed(controller::end, (long) (content.getDuration() * 1000));
        } else {
            ImageView image = new ImageView(getContext());
            image.setScaleType(scaleType);
            image.setImageDrawable(content.getMainImage());
            addView(image, fill);
        }
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setImageScaleType(ImageView.ScaleType type) {
        scaleType = type;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ImageView) {
                ((ImageView) getChildAt(i)).setScaleType(type);
            }
        }
    }
}
