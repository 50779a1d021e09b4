// Stand-in for Google Mobile Ads' VideoController (see README): keeps the mute state of a video
// creative, logs what it does and tells the lifecycle callbacks when the video plays and ends.
package com.google.android.gms.ads;

import android.util.Log;

public class VideoController {
    private static final String TAG = "VideoController";
    private boolean muted;
    private VideoLifecycleCallbacks callbacks;

    public VideoController(boolean startMuted) {
        muted = startMuted;
    }

    /**
     * Only the flag changes and is logged here, while the real controller mutes the playing video.
     */
    public void mute(boolean mute) {
        muted = mute;
        Log.i(TAG, "mute(" + mute + ")");
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Called by the MediaView that shows the video. */
    public void play() {
        Log.i(TAG, "video plays, muted=" + muted);
        if (callbacks != null) {
            callbacks.onVideoStart();
            callbacks.onVideoPlay();
        }
    }

    public void end() {
        Log.i(TAG, "video ended");
        if (callbacks != null) {
            callbacks.onVideoEnd();
        }
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {}

        public void onVideoPlay() {}

        public void onVideoEnd() {}
    }
}
