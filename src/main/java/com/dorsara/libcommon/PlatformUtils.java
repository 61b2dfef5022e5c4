/*
 * Reads device state through system services: the sticky battery broadcast, whether that battery
 * status is critical, and a display name for the device. All methods are static and keep no state.
 */
package com.dorsara.libcommon;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Device facts the screens show or act on.
 */
public final class PlatformUtils {

    /**
     * At or below this share of a full charge, and not charging, the battery is critical.
     */
    static final float CRITICAL_BATTERY_PERCENT = 5;

    private PlatformUtils() {
    }

    /**
     * The sticky ACTION_BATTERY_CHANGED intent, or null when the system has none yet.
     */
    public static Intent getBatteryStatus(Context context) {
        // A null receiver registers nothing and only returns the last sticky broadcast.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static boolean isBatteryLevelCritical(Intent batteryStatus) {
        // batteryStatus must not be null, yet getBatteryStatus can return null.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Charging or full never counts as critical, whatever the level.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            return false;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras read as -1. A zero or negative scale would break the division, so these
        // cases count as not critical.
        if (level < 0 || scale <= 0) {
            return false;
        }
        // Level 4 of scale 100 is 4% and critical; level 6 of 100 is not.
        return level * 100f / scale <= CRITICAL_BATTERY_PERCENT;
    }

    /**
     * The name the user gave the device, else its maker and model.
     */
    public static String getDeviceName(Context context) {
        // An unset name reads as null or empty and falls back to maker and model.
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
