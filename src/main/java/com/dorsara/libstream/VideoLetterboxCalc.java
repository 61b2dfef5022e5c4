package com.dorsara.libstream;

class VideoLetterboxCalc {
    private static final String TAG = "VideoLetterboxCalc";

    static void calculateLetterboxing(VideoListener.FlipCameraInfo info, VideoListener.FlipCameraInfo.Scale result, Streamer.Size mStreamSize) {
        // rError is the relative aspect mismatch. Stream 1280x720 with video 1920x1080 gives 0.0,
        // so both count as the same aspect.
        final double aRatio = (double) mStreamSize.width / (double) mStreamSize.height;
        final double vRatio = (double) info.videoSize.width / (double) info.videoSize.height;
        final double rError = (aRatio / vRatio) - 1d;

        // Every scale is reset to 1 before the early return, so disabled letterboxing always
        // leaves an identity result.
        result.scaleLetterbox = 1f;
        result.scale = 1f;
        result.scaleLandscapePillarbox = 1f;
        result.scaleLandscapeLetterbox = 1f;
        result.scaleHorizon = 1f;

        if (!info.applyLetterboxing) {
            return;
        }

        // Aspects within 1% are treated as equal. For 1280x720 this gives 720*(720/1280)/1280 ≈
        // 0.316.
        if (Math.abs(rError) < 0.01) {
            float mStreams = mStreamSize.width;
            float mStreams1 = mStreamSize.height;
            result.scale = (mStreams1 * (mStreams1 / mStreams)) / mStreams;
        } else {
            float freeScale1 = mStreamSize.width;
            float freeScale = mStreamSize.height;
            float videoScale1 = info.videoSize.width;
            float videoScale = info.videoSize.height;
            float aRAspect = freeScale1/ freeScale;
            float vRAspect = videoScale/ videoScale1;

            // Only a landscape stream (width > height) takes this branch; a square stream falls
            // through to the portrait branch.
            if (freeScale1 >  freeScale) {
                result.scale = (freeScale/ videoScale1 * videoScale)/ freeScale1;
                if (vRatio < aRatio) {
                    result.scaleLandscapePillarbox = (videoScale1 * (freeScale/ videoScale))/ freeScale1;
                }
                else {
                    result.scaleLandscapeLetterbox = (videoScale * (freeScale1/ videoScale1))/ freeScale;
                }
            } else {
                result.scaleLandscapeLetterbox = (freeScale1/ videoScale1 * videoScale)/ freeScale;
                if (aRAspect > vRAspect) {
                    result.scale = (videoScale * (freeScale/ videoScale1))/ freeScale1;
                } else {
                    result.scaleLetterbox = (videoScale1 * (freeScale1/ videoScale))/ freeScale;
                }
            }
        }

        float freeScale1 = mStreamSize.width;
        float freeScale = mStreamSize.height;

        // Same aspect ratio on a landscape stream
        if (Math.abs(rError) < 0.01 && freeScale1 > freeScale) {
            float videoScale1 = info.videoSize.width;
            float videoScale = info.videoSize.height;
            result.scaleHorizon = videoScale1 / (videoScale * (videoScale / videoScale1));
        }
    }
}
