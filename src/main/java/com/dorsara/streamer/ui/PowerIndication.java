package com.dorsara.streamer.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import com.dorsara.streamer.ui.batterymeter.BatteryMeterView;

/**
 * Shows the battery state (from the ACTION_BATTERY_CHANGED intent) and the thermal warning.
 */
public final class PowerIndication {

    private PowerIndication() {
    }

    public static void updateBattery(Intent batteryStatus, BatteryMeterView batteryView) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        batteryView.setChargeLevel(level >= 0 && scale > 0 ? level * 100 / scale : -1);
        batteryView.setCharging(status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
    }

    /**
     * The thermometer shows from THERMAL_STATUS_MODERATE up, in its own colour, and red from
     * THERMAL_STATUS_SEVERE, when the system starts to slow the device down.
     */
    public static void updateThermalStatus(int status, ImageView thermometer) {
        if (status < PowerManager.THERMAL_STATUS_MODERATE) {
            thermometer.setVisibility(View.INVISIBLE);
            return;
        }
        if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
            thermometer.setColorFilter(Color.RED);
        } else {
            thermometer.clearColorFilter();
        }
        thermometer.setVisibility(View.VISIBLE);
    }
}
