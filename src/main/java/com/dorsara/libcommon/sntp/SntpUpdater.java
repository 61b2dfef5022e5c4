package com.dorsara.libcommon.sntp;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class updates Network Time Protocol (NTP) time in background, optionally in periodic mode
 */
public class SntpUpdater {

    private final String TAG = "SntpTask";
    protected static SntpUpdater mInstance = null;
    private SntpClient mSntpClient;
    protected String mHost;
    private static int mUdpSocketTimeoutMs = 5000; // socket read timeout;
    private static int mServerResponseDelayMax = 750; // max bearable round trip delay;
    private static float mRootDelayMax = 100; // max bearable root delay
    private static float mRootDispersionMax = 100; // max bearable root dispersion
    protected SntpTask mTask;
    protected Timer mUpdateTimer;
    private Listener mListener;
    private Boolean mActive = false;
    protected int mUpdateInterval = 600000;  // 10 minutes
    protected long mCachedSntpTime;
    protected long mCachedDeviceUptime;

    /**
     * This interface is used to get success or error notifications asynchronously
     */
    public interface Listener {
        /**
         * Notifies update task succeeded
         *
         * @param ntpTime local ntpTime roughly corrected by offset value from NTP server
         */
        void onNtpUpdate(Date ntpTime);

        /**
         * Called in case of error
         *
         * @param message description of the error
         */
        void onNtpError(String message);
    }

    /**
     * Instantiates NTP Updater task
     *
     * @param host NTP server host name or IP address, e.g. "pool.ntp.org"
     */
    public SntpUpdater(String host) {
        mHost = host;
        mSntpClient = new SntpClient();
        // The most recently constructed updater becomes the global instance read by
        // maybeGetTime().
        mInstance = this;
    }

    /**
     * Sets periodic mode
     *
     * @param interval update interval in ms.
     *                 Task will be performed only once if interval is zero or negative
     */
    public void setUpdateInterval(int interval) {
        mUpdateInterval = interval;
    }

    /**
     * Performs NTP update task or set of tasks (if mUpdateInterval > 0)
     */
    public void sync() {
        if (mHost != null && !mHost.isEmpty()) {
            Log.i(TAG, "Updating NTP time");
            performTask();

            // The first request has already run, so the timer waits one full interval before
            // repeating. Each sync() call replaces the Timer of the one before.
            if (mUpdateInterval > 0) {
                if (mUpdateTimer != null) {
                    mUpdateTimer.cancel();
                }
                mUpdateTimer = new Timer();
                mUpdateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        performTask();
                    }
                }, mUpdateInterval, mUpdateInterval);
            }
        }
    }

    protected void performTask() {
        // A request still in flight is cancelled, so a slow response cannot overwrite the cache
        // after a newer request starts.
        if (mTask != null
                && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }

        // Checked again because the timer calls this directly, without the check in sync().
        if (mHost == null || mHost.isEmpty()) {
            return;
        }

        mTask = new SntpTask();
        mTask.execute(mHost);
    }

    /**
     * Cancels scheduled NTP update task
     */
    public void cancel() {
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
        }
    }

    /**
     * Sets listener for task results
     *
     * @param listener callback interface
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Tests if NTP updates are working
     *
     * @return true if time was successfully updated once
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * Accessor for the current ntpTime
     *
     * @return object with local ntpTime plus adjustment provided by last successful NTP update
     */
    public Date getTime() {
        // elapsedRealtime() is monotonic and counts deep sleep, so wall-clock changes do not shift
        // the result. Example: sampled at uptime 1000 ms, now 4000 ms, result is the cached NTP
        // time plus 3000 ms.
        long now = SystemClock.elapsedRealtime();
        long clockOffset = now - mCachedDeviceUptime;
        long ntpTime = this.mCachedSntpTime + clockOffset;
        return new Date(ntpTime);
    }

    /**
     * Global accessor for current NTP time or local device time (if NTP is off)
     *
     * @return object with (possibly corrected) current time
     */
    public static Date maybeGetTime() {
        // The cache is only meaningful after a successful update, so device time is returned until
        // then.
        if (mInstance != null && mInstance.isActive()) {
            return mInstance.getTime();
        } else {
            return Calendar.getInstance().getTime();
        }
    }

    /**
     * Requests time from the NTP server in background and caches the result
     */
    protected class SntpTask extends AsyncTask<String, Integer, Date> {

        @Override
        protected Date doInBackground(String... params) {
            // No host means a null result, which is treated as failure without calling the
            // listener.
            if (params.length == 0) {
                return null;
            }

            if (mSntpClient == null) {
                Log.e(TAG, "Not initialized");
                return null;
            }

            String host = params[0];
            try {
                mSntpClient.requestTime(
                        host,
                        mRootDelayMax, // set to check actual values
                        mRootDispersionMax, // set to check actual values
                        mServerResponseDelayMax, // set to check actual values
                        mUdpSocketTimeoutMs);

                mCachedSntpTime = mSntpClient.getCachedSntpTime();
                mCachedDeviceUptime = mSntpClient.getCachedDeviceUptime();

                return getTime();

            } catch (IOException ex) {
                ex.printStackTrace();
                Log.e(TAG, "Date request failed: " + ex.getMessage());
                if (mListener != null) {
                    // Runs on the background thread, unlike onNtpUpdate, which runs in
                    // onPostExecute on the main thread.
                    mListener.onNtpError(ex.getMessage());
                }

                return null;
            }
        }

        @Override
        protected void onPostExecute(Date ntpTime) {
            // A failed request leaves mActive unchanged; once set, it is never cleared.
            if (ntpTime != null) {
                mTask = null;
                mActive = true;
                if (mListener != null) {
                    mListener.onNtpUpdate(ntpTime);
                }
            }
        }
    }
}
