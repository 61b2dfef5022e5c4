/*
 * Starts the app the way the launcher does and saves what appears on screen. start() resolves the
 * MAIN/LAUNCHER activity and builds each activity in turn, following each one it starts, until a
 * screen starts nothing. It then calls the SurfaceView callbacks by hand, advances the device
 * clock for about two seconds, and draws the decor view to a PNG. surfaceViews() collects the
 * SurfaceViews it needs.
 */
package com.dorsara.streamer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: `mvn -B -q test -Dtest=StartApp`. Starts the app as the launcher
 * icon does, on the stand-in device, prints the screen that opened and saves it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // StandInDevice is installed before the first activity is built, so every screen in the
        // chain below runs on it.
        StandInDevice.install(RuntimeEnvironment.getApplication());

        // The activity the manifest names for MAIN/LAUNCHER.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // resolveActivity gives null when no activity in this package declares MAIN/LAUNCHER; the
        // test fails here instead of on the next line.
        assertNotNull(launcher);
        // An explicit component is needed because the loop loads each screen's class from
        // intent.getComponent().
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        Activity activity = null;
        // Each turn sets up one activity (created, started, resumed) and takes the intent it
        // started as the next to build. A launcher screen that forwards, as LaunchActivity does in
        // UsbCameraActivityTest, makes two turns.
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            activity = controller.get();
            // Robolectric removes the intent once it is read and gives null when nothing was
            // started, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Robolectric never creates these surfaces, so surfaceCreated is sent to every registered
        // callback here.
        for (SurfaceView surfaceView : surfaceViews(activity.getWindow().getDecorView())) {
            SurfaceHolder holder = surfaceView.getHolder();
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        // Two seconds of the device running: camera pictures (30 a second), microphone, the
        // screen's timers.
        for (int i = 0; i < 60; i++) {
            // Frames are only fed once a MainActivity has its mStreamerGL; other screens only run
            // their timers.
            if (activity instanceof MainActivity && ((MainActivity) activity).mStreamerGL != null) {
                StandInDevice.frame(((MainActivity) activity).mStreamerGL);
            }
            // Each of the 60 steps moves the main looper clock 33 ms and also sleeps 33 ms of real
            // time, about 2 s of both, so work on other threads keeps pace with posted timers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(33);
        }

        View root = activity.getWindow().getDecorView();
        // The size comes from the @Config qualifiers: 800x400 dp at xhdpi (2x) is 1600x800 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Opened " + activity.getClass().getName() + "; its screen (" + root.getWidth() + "x"
                + root.getHeight() + ") is saved in " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a SurfaceView is taken without looking inside it, and any other non-group
     * view adds nothing.
     */
    private static java.util.List<SurfaceView> surfaceViews(View view) {
        java.util.List<SurfaceView> list = new java.util.ArrayList<>();
        if (view instanceof SurfaceView) {
            list.add((SurfaceView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                list.addAll(surfaceViews(group.getChildAt(i)));
            }
        }
        return list;
    }
}
