/*
 * Stores one image layer as an ObjectBox entity: source and cache URLs, type, active flag, update
 * interval, stacking order, display size and position, and HTTP ETag and Last-Modified values.
 */
package com.dorsara.streamer;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class ImageLayerConfig {
    @Id
    public long id;
    public String url;
    public String name;
    public int type;
    public boolean active;
    public int updateInterval;
    public String cacheUrl;
    public int zIndex;
    public float displaySize;
    public float displayPosX;
    public float displayPosY;
    public String httpEtag;
    public String httpLastModified;
}
