/*
 * Checks that the launcher asks for camera and microphone when it lacks them, opens the store,
 * starts the screen the saved mode preference picks and finishes itself. Each mode is one boolean
 * preference, and launch() reruns the launcher after mode() rewrites the preferences. The last
 * part drops the store and shows that MainActivity, restored without the launcher, opens the store
 * on its own.
 */
package com.dorsara.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private static String launch() {
        // setup runs create, start and resume, after which the launcher has already started the
        // next screen.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // The launcher must have finished itself after starting the next screen.
        assertTrue(controller.get().isFinishing());
        return next.getComponent().getClassName();
    }

    private static void mode(int key) {
        // clear() drops every earlier mode key, so at most one is true; key 0 leaves all of them
        // off, which selects the default screen.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear();
        if (key != 0) {
            editor.putBoolean(RuntimeEnvironment.getApplication().getString(key), true);
        }
        editor.commit();
    }

    @Test
    public void asksForTheCameraAndOpensTheScreenOfEachMode() {
        // Without the permissions it asks first, and opens the screen once answered.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        assertNotNull(ObjectBox.get());
        // The permission request is itself an activity start, and it comes before any screen is
        // opened.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Both permissions are denied, yet the main screen still opens.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // After install, launch() expects the mode's screen to be the very first activity started,
        // so no permission request may come before it.
        StandInDevice.install(RuntimeEnvironment.getApplication());
        mode(0);
        assertEquals(MainActivity.class.getName(), launch());
        mode(R.string.horizon_key);
        assertEquals(MainActivityHorizon.class.getName(), launch());
        mode(R.string.foreground_service_key);
        // The foreground service and radio modes both lead to the same service screen.
        assertEquals("com.dorsara.streamer.StreamerServiceActivity", launch());
        mode(R.string.radio_mode_key);
        assertEquals("com.dorsara.streamer.StreamerServiceActivity", launch());
        mode(R.string.usb_camera_key);
        assertEquals("com.dorsara.streamer.UsbCameraActivity", launch());

        // Once its process was ended, Android restores the screen without the launcher: the
        // screen opens the store itself.
        ObjectBox.get().close();
        // Nulls the static store field, so ObjectBox.get has no store until something opens one
        // again.
        ReflectionHelpers.setStaticField(ObjectBox.class, "boxStore", null);
        // ObjectBox.get is checked after destroy, so the store this screen opened is expected to
        // outlast it.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertNotNull(ObjectBox.get());
    }
}
