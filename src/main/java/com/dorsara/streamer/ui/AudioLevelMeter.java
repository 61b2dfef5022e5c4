/*
 * Two threads share only mPeak, guarded by locking on it. putBuffer raises the per-channel peaks
 * from the audio thread, and the mFrame runnable, posted on the view's thread every FRAME_MS,
 * folds them into mLevelDb and resets them. Drawing reads only mLevelDb, so the bars change once
 * per frame rather than once per buffer. Nothing moves until startAnimating is called;
 * pauseAnimating or detaching ends the chain.
 */
package com.dorsara.streamer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorsara.streamer.R;

/**
 * A vertical LED meter of the microphone level, one bar per channel. putBuffer takes 16-bit PCM
 * (interleaved by channel) from the audio thread and keeps its peaks; while animating, every
 * frame turns the peaks into decibels and redraws. The bottom LEDs are green, then yellowCount
 * yellow and redCount red ones at the top; the bars span -60..0 dBFS and fall back slowly.
 */
public class AudioLevelMeter extends View {
    private static final float MIN_DB = -60f;
    /**
     * At 50 ms per frame, 3 dB per frame is 60 dB per second, so a full bar empties in one second.
     */
    private static final float FALL_DB = 3f; // per frame
    private static final long FRAME_MS = 50;
    private static final int MAX_CHANNELS = 2;

    private int mChannels = 2;
    private int mLedCount = 24;
    private int mRedCount = 3;
    private int mYellowCount = 5;

    private final float[] mPeak = new float[MAX_CHANNELS];
    private final float[] mLevelDb = {MIN_DB, MIN_DB};
    private boolean mAnimating;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            // Testing the flag ends the chain even when a run was already under way as
            // pauseAnimating removed the queued ones.
            if (!mAnimating) {
                return;
            }
            updateLevels();
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public AudioLevelMeter(Context context) {
        this(context, null);
    }

    public AudioLevelMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioLevelMeter);
            try {
                setChannels(a.getInt(R.styleable.AudioLevelMeter_chanels, mChannels));
                // At least one LED, so the division in onDraw is never by zero; the red and yellow
                // counts are taken as given.
                mLedCount = Math.max(1, a.getInt(R.styleable.AudioLevelMeter_ledCount, mLedCount));
                mRedCount = a.getInt(R.styleable.AudioLevelMeter_redCount, mRedCount);
                mYellowCount = a.getInt(R.styleable.AudioLevelMeter_yellowCount, mYellowCount);
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * 1 (mono) or 2 (stereo); the PCM given to putBuffer is read with this many channels.
     */
    public void setChannels(int channels) {
        synchronized (mPeak) {
            mChannels = Math.max(1, Math.min(MAX_CHANNELS, channels));
        }
        invalidate();
    }

    public void startAnimating() {
        // The guard stops a second mFrame chain from starting, which would update, and so fall,
        // twice as fast.
        if (!mAnimating) {
            mAnimating = true;
            post(mFrame);
        }
    }

    public void pauseAnimating() {
        mAnimating = false;
        removeCallbacks(mFrame);
    }

    /**
     * 16-bit little-endian PCM samples (Android's byte order), from buf[offset] for length bytes; may be
     * called from any thread.
     */
    public void putBuffer(byte[] buf, int offset, int length) {
        synchronized (mPeak) {
            int frame = 2 * mChannels;
            // Rounds down to whole frames: a stereo frame is 4 bytes, so a length of 10 reads 8
            // bytes and drops the last sample.
            int end = offset + length - length % frame;
            for (int i = offset; i < end; i += 2) {
                // The low byte is masked and the high byte shifted with its sign, then cast to
                // short: bytes 0x00, 0x80 give -32768, which reads below as peak 1.0.
                int sample = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
                int channel = ((i - offset) / 2) % mChannels;
                float value = Math.abs(sample) / 32768f;
                if (value > mPeak[channel]) {
                    mPeak[channel] = value;
                }
            }
        }
    }

    private void updateLevels() {
        synchronized (mPeak) {
            for (int ch = 0; ch < MAX_CHANNELS; ch++) {
                // 20·log10 of the peak: 0.5 gives about -6 dB, and silence gives MIN_DB. The new
                // level is never below MIN_DB nor below the previous level minus FALL_DB, so -6
                // followed by silence reads -9. Both slots update even in mono, where the second
                // one stays at MIN_DB.
                float db = mPeak[ch] > 0 ? (float) (20 * Math.log10(mPeak[ch])) : MIN_DB;
                mLevelDb[ch] = Math.max(Math.max(db, MIN_DB), mLevelDb[ch] - FALL_DB);
                mPeak[ch] = 0;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mFrame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int channels = mChannels;
        float gap = Math.max(1f, getResources().getDisplayMetrics().density);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float barWidth = (width - gap * (channels - 1)) / channels;
        float ledHeight = height / mLedCount;
        if (barWidth <= 0 || ledHeight <= 0) {
            return;
        }
        for (int ch = 0; ch < channels; ch++) {
            float left = getPaddingLeft() + ch * (barWidth + gap);
            // LEDs that the level reaches are lit; led 0 is the bottom one.
            int lit = Math.round((mLevelDb[ch] - MIN_DB) / -MIN_DB * mLedCount);
            for (int led = 0; led < mLedCount; led++) {
                int color;
                // The top mRedCount LEDs are red, the mYellowCount below them yellow and the rest
                // green; the defaults make LEDs 21–23 red and 16–20 yellow.
                if (led >= mLedCount - mRedCount) {
                    color = Color.RED;
                } else if (led >= mLedCount - mRedCount - mYellowCount) {
                    color = Color.YELLOW;
                } else {
                    color = Color.GREEN;
                }
                // Unlit LEDs keep their color at alpha 0x40, about a quarter opaque.
                mPaint.setColor(led < lit ? color : (color & 0x00FFFFFF) | 0x40000000);
                float bottom = getPaddingTop() + height - led * ledHeight;
                // Each LED is inset by half a gap at top and bottom, leaving a full gap between
                // neighbours.
                canvas.drawRect(left, bottom - ledHeight + gap / 2, left + barWidth, bottom - gap / 2, mPaint);
            }
        }
    }
}
