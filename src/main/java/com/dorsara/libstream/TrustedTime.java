/*
 * Maps camera timestamps to wall-clock milliseconds corrected by an offset. setPreciseTime records
 * how far the device clock is from a supplied precise time, sync fixes an origin from a timestamp,
 * and getSystemTime adds scaled source times to that origin.
 */
package com.dorsara.libstream;

import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TrustedTime {
    private static final String TAG = "TrustedTime";
    static final long TRUSTED_THRESHOLD_MS = 100;
    long originTime = 0;
    long preciseTimeOffset = 0;

    TrustedTime() {
    }

    /**
     * The offset is the precise time minus the device clock at the call, so a positive value means
     * the device clock is behind. Example: precise 5000 ms against device 4000 ms gives +1000.
     */
    void setPreciseTime(Date preciseTime) {
        long currentTimeMs = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(preciseTime);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        long utcTime = calendar.getTimeInMillis();
        preciseTimeOffset = utcTime - currentTimeMs;
        if(preciseTimeOffset > 0) {
            Log.i(TAG, String.format("Device time is %d ms behind of precisce time", preciseTimeOffset));
        }
        else if(preciseTimeOffset < 0) {
            Log.i(TAG, String.format("Device time is %d ms ahead of precise time", -preciseTimeOffset));
        }
    }

    // timeNs is a camera timestamp in nanoseconds, and is read as such below.
    void sync(long timeNs) {
        long elapsedTime = SystemClock.elapsedRealtimeNanos();
        // elapsedTime points to current time
        if(Math.abs((elapsedTime - timeNs) / 1000000) < 1000) {
            timeNs = elapsedTime;
        }
        // The origin is the corrected wall time minus timeNs in milliseconds. It is replaced only
        // on the first call or when it drifts by more than TRUSTED_THRESHOLD_MS, so smaller jitter
        // leaves it unchanged.
        long trustedOrigin = System.currentTimeMillis() + preciseTimeOffset - timeNs/1000000;
        if(originTime == 0 || Math.abs(trustedOrigin - originTime) > TRUSTED_THRESHOLD_MS) {
            Log.i(TAG, "Trusted time should be recalculated");
            originTime = trustedOrigin;
        }
    }

    /**
     * Divides srcTime by 1000 and adds originTime; for example, an origin of 5000 and a srcTime of
     * 2500000 give 7500.
     */
    long getSystemTime(long srcTime) {
        return originTime + srcTime/1000;
    }
}
