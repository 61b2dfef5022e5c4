/*
 * Adds web-layer settings to the fields inherited from ImageLayerConfig: a width and height,
 * custom CSS, a scale percentage, where to draw, and two flags. WebLayerConfigCursor reads both
 * these fields and the inherited ones through getters when it stores a layer.
 */
package com.dorsara.streamer.entity;

import entityinfo.WebLayerConfigCompanion;

import io.objectbox.annotation.Entity;

@Entity
public final class WebLayerConfig extends ImageLayerConfig {
    /**
     * The three values offered for drawOn. setDrawOn accepts any int and does not check it against
     * them.
     */
    public static final int DRAW_ON_PREVIEW_AND_STREAM = 0;
    public static final int DRAW_ON_PREVIEW = 1;
    public static final int DRAW_ON_STREAM = 2;
    public static final float RELATIVE_SIZE_FRACTION = 1000f;
    public static final WebLayerConfigCompanion Companion = new WebLayerConfigCompanion();
    /**
     * No constructor is declared, so a new instance starts with width and height 0, null CSS,
     * drawOn 0 (DRAW_ON_PREVIEW_AND_STREAM) and both flags false.
     */
    private int width;

    private int height;

    private String customCss;

    private int scaleInPercent;

    private int drawOn;

    private boolean playMedia;

    private boolean relativeSize;

    public final String getCustomCss() {
        return this.customCss;
    }

    public final int getDrawOn() {
        return this.drawOn;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean getPlayMedia() {
        return this.playMedia;
    }

    public final boolean getRelativeSize() {
        return this.relativeSize;
    }

    public final int getScaleInPercent() {
        return this.scaleInPercent;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setCustomCss(String customCss) {
        this.customCss = customCss;
    }

    public final void setDrawOn(int drawOn) {
        this.drawOn = drawOn;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setPlayMedia(boolean playMedia) {
        this.playMedia = playMedia;
    }

    public final void setRelativeSize(boolean relativeSize) {
        this.relativeSize = relativeSize;
    }

    public final void setScaleInPercent(int scaleInPercent) {
        this.scaleInPercent = scaleInPercent;
    }

    public final void setWidth(int width) {
        this.width = width;
    }
}
