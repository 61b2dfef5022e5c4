/*
 * Each loadAll runs loadLayers on a new thread: it queries the layer rows, skips layers that are
 * not images or were not asked for, and passes the rest to load. load tries the shared bitmap
 * cache, then a content URI or download. download and save make a conditional HTTP request, check
 * status, type and size, and write through a temporary file. They then store the new cache path
 * and validators back into the row. Results collect in mLoaded for getLoaded, and the listener
 * hears of each layer and of the end unless cancel came first.
 */
package com.dorsara.streamer.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.ImageLayerConfig_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

/**
 * Loads the image of every active image layer, in z-order, on a thread of its own: from a content
 * URI through the ContentResolver, or from an http(s) URL. A downloaded image is kept in a file
 * (the layer's cacheUrl) with the server's ETag and Last-Modified, so that the next download is a
 * conditional request and a 304 answer reuses the file. Decoded images stay in memory until
 * clearCache(), which the settings screens call so that an edited layer is read again.
 */
public class OverlayLoader {
    private static final String TAG = "OverlayLoader";
    /** Largest image taken from a server, in bytes. */
    static final int MAX_IMAGE_BYTES = 16 * 1024 * 1024;
    /**
     * Used for both the connect and the read timeout, so each one is 10 seconds.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final String CACHE_DIR = "overlays";

    /** Decoded images by layer url, shared by all loaders. */
    private static final Map<String, Bitmap> sCache = new HashMap<>();

    /** A loaded layer and its image. */
    public static class Overlay {
        public final ImageLayerConfig layer;
        public final Bitmap bitmap;

        Overlay(ImageLayerConfig layer, Bitmap bitmap) {
            this.layer = layer;
            this.bitmap = bitmap;
        }
    }

    private static class LoadException extends Exception {
        LoadException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private OverlayLoaderListener mListener;
    /**
     * Written on the loading thread and copied by getLoaded on other threads, so every access
     * locks the list itself.
     */
    private final List<Overlay> mLoaded = new ArrayList<>();
    private Thread mThread;
    /**
     * Set by cancel on the caller's thread and read by the loading thread between layers; volatile
     * makes the change visible there.
     */
    private volatile boolean mCancelled;
    /**
     * Set by loadIds before the thread starts; null means active layers only.
     */
    private long[] mIds;

    public OverlayLoader(Context context) {
        // Keeps the application context, so the loading thread does not hold on to a finished
        // activity.
        mContext = context.getApplicationContext();
    }

    public static void clearCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    public void setListener(OverlayLoaderListener listener) {
        mListener = listener;
    }

    /** Starts loading; the listener hears of each layer and then of the end. */
    public void loadAll() {
        // Each call starts a new thread. Thread.start makes earlier writes, such as mIds, visible
        // to that thread.
        mThread = new Thread(this::loadLayers, TAG);
        mThread.start();
    }

    /**
     * Like loadAll, for the layers with these ids (active or not); null loads the active ones.
     */
    public void loadIds(long[] ids) {
        mIds = ids;
        loadAll();
    }

    /**
     * Stops reporting (and, with mayInterruptIfRunning, interrupts the loading thread). False when
     * the loader had already finished or been cancelled.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        // False when loadAll never ran, the thread has ended, or cancel was already called. The
        // flag is set even without interrupting, and both the loop and the callbacks check it.
        if (mThread == null || !mThread.isAlive() || mCancelled) {
            return false;
        }
        mCancelled = true;
        if (mayInterruptIfRunning) {
            mThread.interrupt();
        }
        return true;
    }

    /** The layers loaded so far, in z-order. */
    public List<Overlay> getLoaded() {
        synchronized (mLoaded) {
            return new ArrayList<>(mLoaded);
        }
    }

    private void loadLayers() {
        try {
            loadLayers(ObjectBox.get().boxFor(ImageLayerConfig.class));
        } finally {
            // Frees the read transaction this thread kept open.
            ObjectBox.get().closeThreadResources();
        }
    }

    private void loadLayers(Box<ImageLayerConfig> box) {
        QueryBuilder<ImageLayerConfig> query = box.query();
        // With explicit ids the active filter is left out, so inactive layers can load; the ids
        // are matched in the loop instead.
        if (mIds == null) {
            query.equal(ImageLayerConfig_.active, true);
        }
        // Sorted by zIndex ascending, which sets the order of mLoaded and of the callbacks.
        List<ImageLayerConfig> layers = query
                .order(ImageLayerConfig_.zIndex)
                .build()
                .find();
        for (ImageLayerConfig layer : layers) {
            // Checked before each layer, so a cancel takes effect once the current load finishes.
            if (mCancelled) {
                return;
            }
            // Only IMAGE layers load; text layers are skipped without a report. The id check is a
            // linear scan of mIds for each layer.
            if (layer.type != ImageLayerType.IMAGE.ordinal()
                    || (mIds != null && LongStream.of(mIds).noneMatch(id -> id == layer.id))) {
                continue;
            }
            try {
                Bitmap bitmap = load(box, layer);
                synchronized (mLoaded) {
                    mLoaded.add(new Overlay(layer, bitmap));
                }
                if (mListener != null && !mCancelled) {
                    mListener.onImageLoaded(layer.url);
                }
            } catch (LoadException e) {
                Log.w(TAG, layer.url + ": " + e.getMessage());
                if (mListener != null && !mCancelled) {
                    mListener.onLoadError(layer.url, e.getMessage());
                }
            }
        }
        // Never called after cancel, so a cancelled loader never reports completion.
        if (mListener != null && !mCancelled) {
            mListener.onImageLoadComplete(this);
        }
    }

    /**
     * Only a decoded bitmap is cached, keyed by url. Layers that share a url share one bitmap, and
     * a changed image is seen only after clearCache.
     */
    private Bitmap load(Box<ImageLayerConfig> box, ImageLayerConfig layer) throws LoadException {
        String url = layer.url;
        // The lock is held for the lookup, not the I/O, so two loaders may fetch the same url at
        // once; the last put wins.
        synchronized (sCache) {
            Bitmap cached = sCache.get(url);
            if (cached != null) {
                return cached;
            }
        }
        // A null url, or one without a scheme, ends in the invalid url error.
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        Bitmap bitmap;
        if ("content".equals(scheme)) {
            try (InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(url))) {
                // openInputStream may return null, and decodeStream returns null for data it
                // cannot decode; both end in the bad image error below.
                bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                throw new LoadException(mContext.getString(R.string.layer_error_download_failed, e.getMessage()));
            }
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            bitmap = download(box, layer);
        } else {
            throw new LoadException(mContext.getString(R.string.layer_error_invalid_url));
        }
        if (bitmap == null) {
            throw new LoadException(mContext.getString(R.string.layer_error_bad_image));
        }
        synchronized (sCache) {
            sCache.put(url, bitmap);
        }
        return bitmap;
    }

    private Bitmap download(Box<ImageLayerConfig> box, ImageLayerConfig layer) throws LoadException {
        // The stored copy counts only while its file still exists; otherwise the request is
        // unconditional.
        File copy = layer.cacheUrl == null ? null : new File(layer.cacheUrl);
        boolean haveCopy = copy != null && copy.isFile();
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(layer.url).openConnection();
        } catch (MalformedURLException e) {
            throw new LoadException(mContext.getString(R.string.layer_error_invalid_url));
        } catch (IOException e) {
            throw new LoadException(mContext.getString(R.string.layer_error_download_failed, e.getMessage()));
        }
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (haveCopy) {
                // The copy is still good when the server answers 304 to these.
                if (layer.httpEtag != null) {
                    connection.setRequestProperty("If-None-Match", layer.httpEtag);
                }
                if (layer.httpLastModified != null) {
                    connection.setRequestProperty("If-Modified-Since", layer.httpLastModified);
                }
            }
            int status = connection.getResponseCode();
            // A 304 without a copy falls through to the status check and is reported as a server
            // error.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && haveCopy) {
                return BitmapFactory.decodeFile(copy.getPath());
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new LoadException(mContext.getString(R.string.layer_error_server_status, status));
            }
            // A missing Content-Type is accepted; only a declared non-image type is refused.
            String type = connection.getContentType();
            if (type != null && !type.startsWith("image/")) {
                throw new LoadException(mContext.getString(R.string.layer_error_mime_type, type));
            }
            // getContentLengthLong is -1 when the length is unknown, which passes this check; save
            // then enforces the same limit while reading.
            if (connection.getContentLengthLong() > MAX_IMAGE_BYTES) {
                throw new LoadException(mContext.getString(R.string.layer_error_too_large, MAX_IMAGE_BYTES / (1024 * 1024)));
            }
            File file = save(connection, layer);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // The undecodable file is removed, and null makes load report a bad image.
            if (bitmap == null) {
                file.delete();
                return null;
            }
            // The row is read again, so that what the screens changed meanwhile is kept.
            ImageLayerConfig row = box.get(layer.id);
            // If the url was edited during the download, the row keeps its own cache data, because
            // this file belongs to the old url.
            if (row != null && layer.url.equals(row.url)) {
                row.cacheUrl = file.getPath();
                // Either header may be absent and is then stored as null, which leaves out that
                // conditional header next time.
                row.httpEtag = connection.getHeaderField("ETag");
                row.httpLastModified = connection.getHeaderField("Last-Modified");
                box.put(row);
            }
            return bitmap;
        } catch (IOException e) {
            throw new LoadException(mContext.getString(R.string.layer_error_download_failed, e.getMessage()));
        } finally {
            connection.disconnect();
        }
    }

    /** Writes the body into the layer's cache file; at most MAX_IMAGE_BYTES are taken. */
    private File save(HttpURLConnection connection, ImageLayerConfig layer) throws IOException, LoadException {
        File dir = new File(mContext.getCacheDir(), CACHE_DIR);
        // One file per layer id, so a new download replaces the previous copy for the same layer.
        File file = new File(dir, "image_layer_" + layer.id);
        // The body goes to a .part file first, so a failed or oversized download never overwrites
        // the copy at the final name.
        File part = new File(dir, file.getName() + ".part");
        OutputStream out;
        try {
            // Directory and stream creation failures become the save error. Read failures below
            // reach download as IOException and become the download error.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException(dir.getPath());
            }
            out = new FileOutputStream(part);
        } catch (IOException e) {
            throw new LoadException(mContext.getString(R.string.layer_error_save_failed, e.getMessage()));
        }
        try (InputStream in = connection.getInputStream(); OutputStream o = out) {
            byte[] buffer = new byte[16384];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                total += n;
                // Counted per read: the read that carries the total past 16,777,216 bytes stops
                // the download before that chunk is written.
                if (total > MAX_IMAGE_BYTES) {
                    throw new LoadException(mContext.getString(R.string.layer_error_too_large, MAX_IMAGE_BYTES / (1024 * 1024)));
                }
                o.write(buffer, 0, n);
            }
        } catch (IOException | LoadException e) {
            part.delete();
            throw e;
        }
        // Only a finished body reaches the final name; if the rename fails, the part file is
        // removed.
        if (!part.renameTo(file)) {
            part.delete();
            throw new LoadException(mContext.getString(R.string.layer_error_save_failed, file.getPath()));
        }
        return file;
    }
}
