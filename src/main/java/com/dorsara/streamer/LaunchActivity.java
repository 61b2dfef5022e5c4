/*
 * Runs once at launch and never stays on screen. onCreate sets up the store, then either asks for
 * any missing permission or goes straight to openScreen. When permissions are requested, only the
 * matching result callback calls openScreen. openScreen asks screenClassName for a class name,
 * based on the preferences, starts that activity and finishes itself. Because of that, Back from
 * the opened screen does not come back here.
 */
package com.dorsara.streamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.dorsara.streamer.settingsutils.AudioSettings;

/**
 * The app's start (the manifest's LAUNCHER): opens the store, asks for the camera and
 * microphone, then opens the screen of the chosen mode and closes. The modes exclude one another
 * (the settings clear the others): the USB camera, the foreground service (radio mode runs in it
 * too), the horizon screen, else the main camera screen.
 */
public class LaunchActivity extends Activity {
    /**
     * The request code passed to requestPermissions; onRequestPermissionsResult acts only on this
     * value.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        ObjectBox.init(this);

        // The loop stops at the first permission that is not granted and requests the whole list
        // at once. It reaches openScreen only when every permission is already granted.
        for (String permission : ActivityCommons.PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(ActivityCommons.PERMISSIONS, PERMISSIONS_REQUEST);
                return;
            }
        }
        openScreen();
    }

    /**
     * The screen opens either way; without the permissions it says so and can ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results carrying any other request code are ignored, so the launcher would stay open.
        if (requestCode == PERMISSIONS_REQUEST) {
            openScreen();
        }
    }

    private void openScreen() {
        Intent intent = new Intent();
        // The target is named by a class-name string, so one Intent can serve every mode.
        intent.setClassName(this, screenClassName(this));
        startActivity(intent);
        finish();
    }

    /**
     * The checks run in a fixed order and the first true one wins. For example, if both the USB
     * camera and the horizon settings are on, UsbCameraActivity opens. Each default is a string
     * resource parsed with parseBoolean, so any text other than "true" counts as false.
     */
    static String screenClassName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(context.getString(R.string.usb_camera_key),
                Boolean.parseBoolean(context.getString(R.string.usb_camera_default)))) {
            return UsbCameraActivity.class.getName();
        }
        if (preferences.getBoolean(context.getString(R.string.foreground_service_key),
                Boolean.parseBoolean(context.getString(R.string.foreground_service_default)))
                || AudioSettings.radioMode(context)) {
            return StreamerServiceActivity.class.getName();
        }
        if (preferences.getBoolean(context.getString(R.string.horizon_key),
                Boolean.parseBoolean(context.getString(R.string.horizon_default)))) {
            return MainActivityHorizon.class.getName();
        }
        return MainActivity.class.getName();
    }
}
