/*
 * Binds the streamer screen's layout to typed, final references so callers reach each widget
 * without their own lookups. Either inflate overload builds the view tree from R.layout.streamer
 * and hands its root to bind. bind resolves every required child by id in a fixed order and calls
 * the private constructor only when all of them are found. A missing child aborts with a
 * NullPointerException naming the resource, so a binding that is returned never holds a null
 * field. The root must be a ConstraintLayout, and mainFrame and getRoot both expose that same root
 * object.
 */
package com.dorsara.streamer.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.dorsara.libcommon.AspectFrameLayout;
import com.dorsara.streamer.R;
import com.dorsara.streamer.ui.AudioLevelMeter;
import com.dorsara.streamer.ui.GridOverlay;
import com.dorsara.streamer.ui.batterymeter.BatteryMeterView;

/**
 * Every field is final and set once in the constructor, so a binding stays tied to the one view
 * tree it was built from; a freshly inflated layout needs a new binding.
 */
public final class StreamerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind stores the same object here that it also stores
   * in mainFrame.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field below is required: bind throws if any of these ids is absent, even one that
   * callers never read. Dropping a view from the layout therefore means removing its field,
   * constructor parameter and lookup together.
   */
  @NonNull
  public final AudioLevelMeter audioLevelMeter;

  @NonNull
  public final ScrollView audioPage;

  @NonNull
  public final BatteryMeterView batteryView;

  @NonNull
  public final AppCompatTextView broadcastTime;

  @NonNull
  public final AppCompatButton btnCapture;

  @NonNull
  public final AppCompatImageButton btnFlip;

  @NonNull
  public final AppCompatImageButton btnMute;

  @NonNull
  public final AppCompatImageButton btnQuickSettings;

  @NonNull
  public final AppCompatImageButton btnSettings;

  @NonNull
  public final AppCompatImageButton btnShoot;

  @NonNull
  public final ScrollView cameraPage;

  @NonNull
  public final AppCompatTextView connectionName;

  @NonNull
  public final AppCompatTextView connectionName1;

  @NonNull
  public final AppCompatTextView connectionName2;

  @NonNull
  public final AppCompatTextView connectionStatus;

  @NonNull
  public final AppCompatTextView connectionStatus1;

  @NonNull
  public final AppCompatTextView connectionStatus2;

  @NonNull
  public final LinearLayout containerAudio;

  @NonNull
  public final LinearLayout containerCamera;

  @NonNull
  public final LinearLayout containerDisplay;

  @NonNull
  public final LinearLayout containerLayers;

  @NonNull
  public final ScrollView displayPage;

  @NonNull
  public final AppCompatTextView fps;

  @NonNull
  public final AspectFrameLayout gridAfl;

  @NonNull
  public final GridOverlay gridOverlay;

  @NonNull
  public final Guideline guidelineBottom;

  @NonNull
  public final Guideline guidelineLeft;

  @NonNull
  public final Guideline guidelineRight;

  @NonNull
  public final Guideline guidelineTop;

  @NonNull
  public final FrameLayout indicator;

  @NonNull
  public final ScrollView layersPage;

  @NonNull
  public final AppCompatTextView lock;

  @NonNull
  public final ScrollView logPage;

  @NonNull
  public final TextView logText;

  /**
   * This field has no id lookup: bind casts the root view itself, so it is the identical object to
   * rootView rather than one of its children.
   */
  @NonNull
  public final ConstraintLayout mainFrame;

  @NonNull
  public final AspectFrameLayout previewAfl;

  @NonNull
  public final LinearLayout quickSettings;

  @NonNull
  public final TabLayout quickSettingsTabs;

  @NonNull
  public final LinearLayout recIndicator;

  @NonNull
  public final AppCompatTextView recOnlyWarning;

  @NonNull
  public final ScrollView statsPage;

  @NonNull
  public final TextView statsText;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final AppCompatTextView talkbackIndicator;

  @NonNull
  public final ImageView thermometer;

  @NonNull
  public final AppCompatTextView zoomRatio;

  /**
   * Private, so bind is the only way a binding is built. Parameter order must match the argument
   * list at the end of bind. Several parameters share a type, such as the AppCompatTextView ones,
   * so a swapped pair would still compile but would wire the wrong widget to a field.
   */
  private StreamerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioLevelMeter audioLevelMeter, @NonNull ScrollView audioPage,
      @NonNull BatteryMeterView batteryView, @NonNull AppCompatTextView broadcastTime,
      @NonNull AppCompatButton btnCapture, @NonNull AppCompatImageButton btnFlip,
      @NonNull AppCompatImageButton btnMute, @NonNull AppCompatImageButton btnQuickSettings,
      @NonNull AppCompatImageButton btnSettings, @NonNull AppCompatImageButton btnShoot,
      @NonNull ScrollView cameraPage, @NonNull AppCompatTextView connectionName,
      @NonNull AppCompatTextView connectionName1, @NonNull AppCompatTextView connectionName2,
      @NonNull AppCompatTextView connectionStatus, @NonNull AppCompatTextView connectionStatus1,
      @NonNull AppCompatTextView connectionStatus2, @NonNull LinearLayout containerAudio,
      @NonNull LinearLayout containerCamera, @NonNull LinearLayout containerDisplay,
      @NonNull LinearLayout containerLayers, @NonNull ScrollView displayPage,
      @NonNull AppCompatTextView fps, @NonNull AspectFrameLayout gridAfl,
      @NonNull GridOverlay gridOverlay, @NonNull Guideline guidelineBottom,
      @NonNull Guideline guidelineLeft, @NonNull Guideline guidelineRight,
      @NonNull Guideline guidelineTop, @NonNull FrameLayout indicator,
      @NonNull ScrollView layersPage, @NonNull AppCompatTextView lock, @NonNull ScrollView logPage,
      @NonNull TextView logText, @NonNull ConstraintLayout mainFrame,
      @NonNull AspectFrameLayout previewAfl, @NonNull LinearLayout quickSettings,
      @NonNull TabLayout quickSettingsTabs, @NonNull LinearLayout recIndicator,
      @NonNull AppCompatTextView recOnlyWarning, @NonNull ScrollView statsPage,
      @NonNull TextView statsText, @NonNull SurfaceView surfaceView,
      @NonNull AppCompatTextView talkbackIndicator, @NonNull ImageView thermometer,
      @NonNull AppCompatTextView zoomRatio) {
    // These are plain assignments with no null checks; the fields are non-null only because bind
    // has already checked each view.
    this.rootView = rootView;
    this.audioLevelMeter = audioLevelMeter;
    this.audioPage = audioPage;
    this.batteryView = batteryView;
    this.broadcastTime = broadcastTime;
    this.btnCapture = btnCapture;
    this.btnFlip = btnFlip;
    this.btnMute = btnMute;
    this.btnQuickSettings = btnQuickSettings;
    this.btnSettings = btnSettings;
    this.btnShoot = btnShoot;
    this.cameraPage = cameraPage;
    this.connectionName = connectionName;
    this.connectionName1 = connectionName1;
    this.connectionName2 = connectionName2;
    this.connectionStatus = connectionStatus;
    this.connectionStatus1 = connectionStatus1;
    this.connectionStatus2 = connectionStatus2;
    this.containerAudio = containerAudio;
    this.containerCamera = containerCamera;
    this.containerDisplay = containerDisplay;
    this.containerLayers = containerLayers;
    this.displayPage = displayPage;
    this.fps = fps;
    this.gridAfl = gridAfl;
    this.gridOverlay = gridOverlay;
    this.guidelineBottom = guidelineBottom;
    this.guidelineLeft = guidelineLeft;
    this.guidelineRight = guidelineRight;
    this.guidelineTop = guidelineTop;
    this.indicator = indicator;
    this.layersPage = layersPage;
    this.lock = lock;
    this.logPage = logPage;
    this.logText = logText;
    this.mainFrame = mainFrame;
    this.previewAfl = previewAfl;
    this.quickSettings = quickSettings;
    this.quickSettingsTabs = quickSettingsTabs;
    this.recIndicator = recIndicator;
    this.recOnlyWarning = recOnlyWarning;
    this.statsPage = statsPage;
    this.statsText = statsText;
    this.surfaceView = surfaceView;
    this.talkbackIndicator = talkbackIndicator;
    this.thermometer = thermometer;
    this.zoomRatio = zoomRatio;
  }

  /**
   * Satisfies ViewBinding; the result is the same instance as mainFrame.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Builds the tree with no parent, so no parent LayoutParams are made for the root's layout
   * attributes, and the caller must attach the returned root itself.
   */
  @NonNull
  public static StreamerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes attachToParent as false, so the null parent is never dereferenced.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false, so inflate returns the layout's own root, which bind needs;
    // with true it would return parent instead. Passing parent still lets the inflater build
    // matching LayoutParams for the root.
    View root = inflater.inflate(R.layout.streamer, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null because addView is called on it. The
      // view is added before bind runs, so if bind throws, the root stays attached to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any inflated view whose tree follows R.layout.streamer. Lookups run in the order
   * below, so when several ids are missing, only the first one in that order is reported. A view
   * found under the right id but of another class fails with a ClassCastException at its
   * assignment, not through the missing-view path.
   */
  @NonNull
  public static StreamerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is reported below.
    int id;
    missingId: {
      // Each lookup sets id before searching. If battery_view were the first absent view, the
      // first two checks pass, id holds R.id.battery_view when the break runs, and the exception
      // names that resource.
      id = R.id.audio_level_meter;
      AudioLevelMeter audioLevelMeter = ViewBindings.findChildViewById(rootView, id);
      if (audioLevelMeter == null) {
        break missingId;
      }

      id = R.id.audio_page;
      ScrollView audioPage = ViewBindings.findChildViewById(rootView, id);
      if (audioPage == null) {
        break missingId;
      }

      id = R.id.battery_view;
      BatteryMeterView batteryView = ViewBindings.findChildViewById(rootView, id);
      if (batteryView == null) {
        break missingId;
      }

      id = R.id.broadcast_time;
      AppCompatTextView broadcastTime = ViewBindings.findChildViewById(rootView, id);
      if (broadcastTime == null) {
        break missingId;
      }

      id = R.id.btn_capture;
      AppCompatButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btn_flip;
      AppCompatImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      AppCompatImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_quick_settings;
      AppCompatImageButton btnQuickSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickSettings == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      AppCompatImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_shoot;
      AppCompatImageButton btnShoot = ViewBindings.findChildViewById(rootView, id);
      if (btnShoot == null) {
        break missingId;
      }

      id = R.id.camera_page;
      ScrollView cameraPage = ViewBindings.findChildViewById(rootView, id);
      if (cameraPage == null) {
        break missingId;
      }

      id = R.id.connection_name;
      AppCompatTextView connectionName = ViewBindings.findChildViewById(rootView, id);
      if (connectionName == null) {
        break missingId;
      }

      id = R.id.connection_name1;
      AppCompatTextView connectionName1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName1 == null) {
        break missingId;
      }

      id = R.id.connection_name2;
      AppCompatTextView connectionName2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName2 == null) {
        break missingId;
      }

      id = R.id.connection_status;
      AppCompatTextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connection_status1;
      AppCompatTextView connectionStatus1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus1 == null) {
        break missingId;
      }

      id = R.id.connection_status2;
      AppCompatTextView connectionStatus2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus2 == null) {
        break missingId;
      }

      id = R.id.container_audio;
      LinearLayout containerAudio = ViewBindings.findChildViewById(rootView, id);
      if (containerAudio == null) {
        break missingId;
      }

      id = R.id.container_camera;
      LinearLayout containerCamera = ViewBindings.findChildViewById(rootView, id);
      if (containerCamera == null) {
        break missingId;
      }

      id = R.id.container_display;
      LinearLayout containerDisplay = ViewBindings.findChildViewById(rootView, id);
      if (containerDisplay == null) {
        break missingId;
      }

      id = R.id.container_layers;
      LinearLayout containerLayers = ViewBindings.findChildViewById(rootView, id);
      if (containerLayers == null) {
        break missingId;
      }

      id = R.id.display_page;
      ScrollView displayPage = ViewBindings.findChildViewById(rootView, id);
      if (displayPage == null) {
        break missingId;
      }

      id = R.id.fps;
      AppCompatTextView fps = ViewBindings.findChildViewById(rootView, id);
      if (fps == null) {
        break missingId;
      }

      id = R.id.grid_afl;
      AspectFrameLayout gridAfl = ViewBindings.findChildViewById(rootView, id);
      if (gridAfl == null) {
        break missingId;
      }

      id = R.id.grid_overlay;
      GridOverlay gridOverlay = ViewBindings.findChildViewById(rootView, id);
      if (gridOverlay == null) {
        break missingId;
      }

      id = R.id.guideline_bottom;
      Guideline guidelineBottom = ViewBindings.findChildViewById(rootView, id);
      if (guidelineBottom == null) {
        break missingId;
      }

      id = R.id.guideline_left;
      Guideline guidelineLeft = ViewBindings.findChildViewById(rootView, id);
      if (guidelineLeft == null) {
        break missingId;
      }

      id = R.id.guideline_right;
      Guideline guidelineRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineRight == null) {
        break missingId;
      }

      id = R.id.guideline_top;
      Guideline guidelineTop = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTop == null) {
        break missingId;
      }

      id = R.id.indicator;
      FrameLayout indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.layers_page;
      ScrollView layersPage = ViewBindings.findChildViewById(rootView, id);
      if (layersPage == null) {
        break missingId;
      }

      id = R.id.lock;
      AppCompatTextView lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.log_page;
      ScrollView logPage = ViewBindings.findChildViewById(rootView, id);
      if (logPage == null) {
        break missingId;
      }

      id = R.id.log_text;
      // Declared as a plain TextView, so any TextView subclass in the layout fits this lookup,
      // while the AppCompatTextView fields need that class or a subclass of it.
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      // mainFrame is taken from the root rather than searched for. If the root is not a
      // ConstraintLayout, this cast throws ClassCastException, but only after every lookup above
      // it has succeeded.
      ConstraintLayout mainFrame = (ConstraintLayout) rootView;

      id = R.id.preview_afl;
      AspectFrameLayout previewAfl = ViewBindings.findChildViewById(rootView, id);
      if (previewAfl == null) {
        break missingId;
      }

      id = R.id.quick_settings;
      LinearLayout quickSettings = ViewBindings.findChildViewById(rootView, id);
      if (quickSettings == null) {
        break missingId;
      }

      id = R.id.quick_settings_tabs;
      TabLayout quickSettingsTabs = ViewBindings.findChildViewById(rootView, id);
      if (quickSettingsTabs == null) {
        break missingId;
      }

      id = R.id.rec_indicator;
      LinearLayout recIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recIndicator == null) {
        break missingId;
      }

      id = R.id.rec_only_warning;
      AppCompatTextView recOnlyWarning = ViewBindings.findChildViewById(rootView, id);
      if (recOnlyWarning == null) {
        break missingId;
      }

      id = R.id.stats_page;
      ScrollView statsPage = ViewBindings.findChildViewById(rootView, id);
      if (statsPage == null) {
        break missingId;
      }

      id = R.id.stats_text;
      TextView statsText = ViewBindings.findChildViewById(rootView, id);
      if (statsText == null) {
        break missingId;
      }

      id = R.id.surface_view;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.talkback_indicator;
      AppCompatTextView talkbackIndicator = ViewBindings.findChildViewById(rootView, id);
      if (talkbackIndicator == null) {
        break missingId;
      }

      id = R.id.thermometer;
      ImageView thermometer = ViewBindings.findChildViewById(rootView, id);
      if (thermometer == null) {
        break missingId;
      }

      id = R.id.zoom_ratio;
      AppCompatTextView zoomRatio = ViewBindings.findChildViewById(rootView, id);
      if (zoomRatio == null) {
        break missingId;
      }

      // Reached only when no check above broke out, so every argument is non-null; the root is
      // cast again here, matching the earlier cast used for mainFrame.
      return new StreamerBinding((ConstraintLayout) rootView, audioLevelMeter, audioPage,
          batteryView, broadcastTime, btnCapture, btnFlip, btnMute, btnQuickSettings, btnSettings,
          btnShoot, cameraPage, connectionName, connectionName1, connectionName2, connectionStatus,
          connectionStatus1, connectionStatus2, containerAudio, containerCamera, containerDisplay,
          containerLayers, displayPage, fps, gridAfl, gridOverlay, guidelineBottom, guidelineLeft,
          guidelineRight, guidelineTop, indicator, layersPage, lock, logPage, logText, mainFrame,
          previewAfl, quickSettings, quickSettingsTabs, recIndicator, recOnlyWarning, statsPage,
          statsText, surfaceView, talkbackIndicator, thermometer, zoomRatio);
    }
    // Reached only after a break. getResourceName turns the numeric id into its package:type/entry
    // name, so the message names the missing view by its layout id rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps bind's @NonNull contract instead of returning null, so callers see the
    // failure at bind time rather than at their first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
