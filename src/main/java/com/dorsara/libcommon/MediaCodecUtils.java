/*
 * Helps choose encoder settings. selectCodec finds the first encoder for a MIME type in the
 * regular codec list. verifyResolution uses that encoder's video capabilities to bring a frame
 * size within its limits. recommendedBitrateKbps maps a frame's short side and frame rate to a
 * bitrate from a fixed table.
 */
package com.dorsara.libcommon;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Range;

import com.dorsara.libstream.Streamer;

/**
 * Encoder look-ups and the bitrate table.
 */
public final class MediaCodecUtils {

    private MediaCodecUtils() {
    }

    /**
     * The first encoder for the MIME type, or null when the device has none.
     */
    public static MediaCodecInfo selectCodec(String mimeType) {
        // The order of the regular codec list decides which encoder is chosen when several accept
        // the type.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The size itself when the encoder takes it; otherwise the size scaled down, aspect kept, to
     * fit the encoder's limits and aligned as it asks. Without an encoder the size is returned
     * unchanged.
     */
    public static Streamer.Size verifyResolution(String mimeType, Streamer.Size size) {
        MediaCodecInfo info = selectCodec(mimeType);
        // A null size is returned as null.
        if (info == null || size == null) {
            return size;
        }
        MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(mimeType).getVideoCapabilities();
        // Without video capabilities there is nothing to check against, so the size is kept.
        if (caps == null || caps.isSizeSupported(size.width, size.height)) {
            return size;
        }
        Range<Integer> widths = caps.getSupportedWidths();
        Range<Integer> heights = caps.getSupportedHeights();
        // The scale never exceeds 1, so sizes only shrink: 3840x2160 against limits of 1920x1088
        // gives min(0.5, 0.504) = 0.5.
        double scale = Math.min(1.0, Math.min((double) widths.getUpper() / size.width, (double) heights.getUpper() / size.height));
        int wAlign = caps.getWidthAlignment();
        int hAlign = caps.getHeightAlignment();
        // Scaled sides are rounded down to the alignment and then raised to the minimum. With
        // alignment 16, 1920 stays 1920 and 1080 becomes 1072.
        int width = Math.max(widths.getLower(), (int) (size.width * scale) / wAlign * wAlign);
        int height = Math.max(heights.getLower(), (int) (size.height * scale) / hAlign * hAlign);
        // Step down until the pair is accepted, keeping the aspect as close as alignment allows.
        while (!caps.isSizeSupported(width, height) && width > widths.getLower() && height > heights.getLower()) {
            width -= wAlign;
            // The height follows the new width at the source aspect: width 1904 at 16:9 gives
            // 1071, aligned down to 1056. The loop also ends once either side reaches its minimum,
            // and that pair is returned as it is.
            height = Math.max(heights.getLower(), (int) Math.round((double) width * size.height / size.width) / hAlign * hAlign);
        }
        return new Streamer.Size(width, height);
    }

    /**
     * Recommended video bitrate in kbps for an AVC stream by the short side of the frame, for 30
     * fps; higher frame rates get more (60 fps: 1.5 times), HEVC gets 70%.
     */
    public static int recommendedBitrateKbps(String mimeType, int shortSide, float fps) {
        int kbps;
        // The short side picks the tier: 1080 for 1920x1080, 720 for 1280x720.
        if (shortSide >= 2160) {
            kbps = 20000;
        } else if (shortSide >= 1440) {
            kbps = 12000;
        } else if (shortSide >= 1080) {
            kbps = 6000;
        } else if (shortSide >= 720) {
            kbps = 3500;
        } else if (shortSide >= 540) {
            kbps = 2000;
        } else if (shortSide >= 360) {
            kbps = 1000;
        } else {
            kbps = 500;
        }
        if (fps > 30) {
            // The extra rate is capped at 30 fps above 30, so 45 fps gives 1.25 times and 60 fps
            // or more gives 1.5 times. For example, 3500 at 60 fps becomes 5250.
            kbps = (int) (kbps * (1 + 0.5 * Math.min(fps - 30, 30) / 30));
        }
        if ("video/hevc".equals(mimeType)) {
            // Integer arithmetic gives 5250·7/10 = 3675. Only the exact lower-case string matches.
            kbps = kbps * 7 / 10;
        }
        return kbps;
    }
}
