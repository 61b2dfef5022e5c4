package com.dorsara.streamer.ui;

import com.dorsara.libstream.FocusMode;

import java.util.ArrayList;
import java.util.List;

/**
 * One camera's tap locks (focus, exposure, white balance) and its colour temperature factor.
 * save() keeps the lens setup from before a lock, so that unlock() can put it back.
 */
public class LensSetup {
    /** the middle of the colour temperature slider (0..100) */
    static final int DEFAULT_AWB_FACTOR = 50;

    public boolean focusLocked;
    public boolean exposureLocked;
    public boolean wbLocked;
    public int awbFactor = DEFAULT_AWB_FACTOR;

    private final boolean mFocusLockSupported;
    private FocusMode mSaved;

    public LensSetup(boolean focusLockSupported, FocusMode focusMode) {
        mFocusLockSupported = focusLockSupported;
        mSaved = focusMode != null ? new FocusMode(focusMode) : new FocusMode();
    }

    public boolean hasActiveLock() {
        return focusLocked || exposureLocked || wbLocked;
    }

    /**
     * A lens with a fixed focus (no minimum focus distance) has no focus to lock.
     */
    public boolean isFocusLockSupported() {
        return mFocusLockSupported;
    }

    public void save(FocusMode focusMode) {
        mSaved = new FocusMode(focusMode);
    }

    /**
     * Clears the locks and writes the saved focus, exposure and white balance back into
     * focusMode.
     */
    public void unlock(FocusMode focusMode) {
        focusLocked = false;
        exposureLocked = false;
        wbLocked = false;
        focusMode.focusMode = mSaved.focusMode;
        focusMode.focusDistance = mSaved.focusDistance;
        focusMode.aeMode = mSaved.aeMode;
        focusMode.sensorSensitivity = mSaved.sensorSensitivity;
        focusMode.sensorExposureTime = mSaved.sensorExposureTime;
        focusMode.sensorFrameDuration = mSaved.sensorFrameDuration;
        focusMode.awbMode = mSaved.awbMode;
        focusMode.colorCorrectionGains = mSaved.colorCorrectionGains;
    }

    /**
     * The text of the lock indicator, e.g. "AF-L AE-L", or null when nothing is locked.
     */
    public String makeFocusInfo() {
        List<String> locks = new ArrayList<>();
        if (focusLocked) {
            locks.add("AF-L");
        }
        if (exposureLocked) {
            locks.add("AE-L");
        }
        if (wbLocked) {
            locks.add("AWB-L");
        }
        return locks.isEmpty() ? null : String.join(" ", locks);
    }
}
