/*
 * Keeps a rolling log. The static Logd writes to logcat and then calls the single instance's add,
 * which timestamps the line, stores it and notifies the listener. toString reads the stored lines
 * under the same lock.
 */
package com.dorsara.streamer.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * The app's event log: each line goes to logcat and into a bounded in-memory list, which the
 * quick settings Log page shows, and to the listener that page sets.
 */
public final class EventLog {

    /**
     * Receives each new line; called on the thread that logged it.
     */
    public interface Listener {
        void onLine(String line);
    }

    /**
     * Once the list passes this size the oldest line is dropped, so at most 500 lines are kept.
     */
    private static final int MAX_LINES = 500;
    private static final EventLog sInstance = new EventLog();

    private final ArrayDeque<String> mLines = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the lock in add.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private Listener mListener;

    private EventLog() {
    }

    public static EventLog getInstance() {
        return sInstance;
    }

    public static void Logd(String tag, String message) {
        Log.d(tag, message);
        sInstance.add(tag + ": " + message);
    }

    public void setListener(Listener listener) {
        synchronized (this) {
            mListener = listener;
        }
    }

    private void add(String message) {
        Listener listener;
        String line;
        synchronized (this) {
            line = mTimeFormat.format(new Date()) + " " + message;
            mLines.addLast(line);
            if (mLines.size() > MAX_LINES) {
                mLines.removeFirst();
            }
            listener = mListener;
        }
        // Called after the lock is released, so a slow listener does not hold up other threads
        // that log.
        if (listener != null) {
            listener.onLine(line);
        }
    }

    /**
     * The whole log, one event a line.
     */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (String line : mLines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
