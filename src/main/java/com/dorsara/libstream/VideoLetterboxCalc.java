/*
 * Computes the scale factors the renderer uses to fit a camera frame of one aspect ratio into a
 * stream of another. It first resets every field of the Scale result to 1 and stops there when
 * letterboxing is off. Otherwise it fills only the fields that match the stream's orientation and
 * how the two ratios compare.
 */
package com.dorsara.libstream;

class VideoLetterboxCalc {
    private static final String TAG = "VideoLetterboxCalc";

    static void calculateLetterboxing(VideoListener.FlipCameraInfo info, VideoListener.FlipCameraInfo.Scale result, Streamer.Size streamSize) {
        final double aRatio = (double) streamSize.width / (double) streamSize.height;
        final double vRatio = (double) info.videoSize.width / (double) info.videoSize.height;
        // Relative mismatch of the two ratios; a mismatch under 1% treats the video and the stream
        // as the same shape.
        final double rError = (aRatio / vRatio) - 1d;

        result.scaleLetterbox = 1f;
        result.scale = 1f;
        result.scaleLandscapePillarbox = 1f;
        result.scaleLandscapeLetterbox = 1f;
        result.scaleHorizon = 1f;

        if (!info.applyLetterboxing) {
            return;
        }

        if (Math.abs(rError) < 0.01) {
            float streamWidth = streamSize.width;
            float streamHeight = streamSize.height;
            // Same shape gives (h/w)^2, so a 1920x1080 stream yields 0.5625^2, about 0.316.
            result.scale = (streamHeight * (streamHeight / streamWidth)) / streamWidth;
        } else {
            float streamWidth = streamSize.width;
            float streamHeight = streamSize.height;
            float videoWidth = info.videoSize.width;
            float videoHeight = info.videoSize.height;
            float aRAspect = streamWidth/ streamHeight;
            float vRAspect = videoHeight/ videoWidth;

            if (streamWidth >  streamHeight) {
                result.scale = (streamHeight/ videoWidth * videoHeight)/ streamWidth;
                if (vRatio < aRatio) {
                    // Video narrower than the stream: 1440x1080 into 1920x1080 gives
                    // 1440*(1080/1080)/1920 = 0.75.
                    result.scaleLandscapePillarbox = (videoWidth * (streamHeight/ videoHeight))/ streamWidth;
                }
                else {
                    result.scaleLandscapeLetterbox = (videoHeight * (streamWidth/ videoWidth))/ streamHeight;
                }
            } else {
                // Portrait or square streams always set the landscape letterbox factor, then
                // choose scale or scaleLetterbox by comparing stream w/h with video h/w.
                result.scaleLandscapeLetterbox = (streamWidth/ videoWidth * videoHeight)/ streamHeight;
                if (aRAspect > vRAspect) {
                    result.scale = (videoHeight * (streamHeight/ videoWidth))/ streamWidth;
                } else {
                    result.scaleLetterbox = (videoWidth * (streamWidth/ videoHeight))/ streamHeight;
                }
            }
        }

        float streamWidth = streamSize.width;
        float streamHeight = streamSize.height;

        // Same aspect ratio on a landscape stream
        if (Math.abs(rError) < 0.01 && streamWidth > streamHeight) {
            float videoWidth = info.videoSize.width;
            float videoHeight = info.videoSize.height;
            // This is (w/h)^2 of the video, so 1920x1080 gives about 3.16.
            result.scaleHorizon = videoWidth / (videoHeight * (videoHeight / videoWidth));
        }
    }
}
