/*
 * Turns on sound for a native ad's video. It looks up the ad by id, takes its VideoController only
 * when the media has video content, then registers callbacks that unmute on start and play and
 * also unmutes at once; any error from this is logged rather than thrown.
 */
package com.b100.ads.ext;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Bật tiếng video collapsible native. Đặt VideoLifecycleCallbacks => unmute khi video
 * bắt đầu / chạy, và unmute ngay khi gọi.
 */
public final class CollapVideoFix {

    private CollapVideoFix() {
    }

    public static void apply(String nativeId) {
        // Null when the id is null or empty, the ad is not found, or the creative has no video;
        // nothing is changed then.
        final VideoController vc = getVideoController(nativeId);
        if (vc == null) {
            return;
        }
        try {
            // Unmuting again on start and play covers playback that begins after this call.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoStart() {
                    vc.mute(false);
                    AarBridge.log("video collapsible native bat dau chay -> bat tieng");
                }

                @Override
                public void onVideoPlay() {
                    vc.mute(false);
                }
            });
            // Unmutes now too, for video that is already playing.
            vc.mute(false);
        } catch (Throwable t) {
            AarBridge.error("khong bat duoc tieng video collapsible native", t);
        }
    }

    private static VideoController getVideoController(String nativeId) {
        if (nativeId == null || nativeId.isEmpty()) {
            return null;
        }
        NativeAd ad = AarBridge.getNativeAd(nativeId);
        if (ad == null) {
            return null;
        }
        MediaContent mediaContent = ad.getMediaContent();
        if (mediaContent == null || !mediaContent.hasVideoContent()) {
            AarBridge.log("collapsible native: creative khong phai video");
            return null;
        }
        return mediaContent.getVideoController();
    }
}
