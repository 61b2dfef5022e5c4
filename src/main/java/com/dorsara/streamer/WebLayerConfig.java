/*
 * Plain data holder adding web layer size, scale, CSS and draw target to image layer settings.
 */
package com.dorsara.streamer;

public class WebLayerConfig extends ImageLayerConfig {
    public String customCss;
    public int drawOn;
    public int height;
    public int scaleInPercent;
    public int width;
}
