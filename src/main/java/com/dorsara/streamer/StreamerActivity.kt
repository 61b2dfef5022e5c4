/*
 * Runs the streaming screen: it starts the streaming service, turns gestures, hardware keys and
 * settings-panel choices into events on eventDispatcher, and redraws its views from each UvcState
 * passed to render. Most callbacks read eventDispatcher, do nothing when it is null, and otherwise
 * dispatch one event; some also persist the choice through SaveOptionTask or SaveGainTask on
 * lifecycleScope. render works in a fixed order: restart handling, rebuilding a stale settings
 * panel, overlays and orientation sensors, camera controls, audio, indicators and buttons, the tip
 * bubble, the dialog and onboarding. createSettingsPanel builds the panel once from a state and
 * stores it in settingsPanel, which later renders keep in sync.
 */
package com.dorsara.streamer

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.audiofx.AudioEffect
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.GestureDetector
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import callbacks.ActivityCallback
import camera.ConcurrentCameraMode
import cameradata.CameraParameters
import capture.CaptureState
import com.google.android.gms.internal.measurement.I1_2
import com.dorsara.streamer.entity.ImageLayerConfig
import com.dorsara.streamer.entity.WebLayerConfig
import common.Utils
import compat.PermissionChecker
import config.CameraModes
import config.GainUtils
import config.Preferences
import contracts.ResultContract
import drawables.TipArrows
import features.LocationSupport
import handlers.ResultHandler
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Comparator
import keys.CameraKeys
import kotlinx.coroutines.launch
import listeners.TipClickListener
import logging.LogTree
import main.ActivityGestureListener
import main.ActivityScaleListener
import main.ActivityTask
import main.ActivityTouchListener
import main.AntibandingEvent
import main.AudioDeviceEvent
import main.AudioEffectEvent
import main.AwbEvent
import main.BaseActivity
import main.BoxStoreHolder
import main.CenterEvent
import main.ClickListener
import main.ColorTemperatureEvent
import main.DurationEvent
import main.ExposureEvent
import main.GainEvent
import main.GridEvent
import main.HorizonEvent
import main.OnboardingShownEvent
import main.OrientationEvent
import main.OrientationListener
import main.PresetEvent
import main.RefreshEvent
import main.ReleaseEvent
import main.ResetEvent
import main.RestartHandledEvent
import main.SafeAreaEvent
import main.SaveOptionTask
import main.SettingsEvent
import main.SourceEvent
import main.StopEvent
import main.StreamStatistics
import main.SwitchCameraEvent
import main.TimeEvent
import main.TorchEvent
import main.UvcState
import main.ZoomEvent
import main.ZoomStepEvent
import result.ResultLauncher
import sensors.AxisConfig
import sensors.OrientationSensors
import settings.ExposureLongClickListener
import settings.ExposureSeekListener
import settings.FocusSeekListener
import settings.LayerOrderKey
import settings.LayerSwitchListener
import settings.PanelSeekListener
import settings.SettingsListener
import settings.SettingsPanel
import switches.SwitchListener
import tasks.SaveGainTask
import textutil.TextViews
import widgets.SeekBarView
import widgets.SwitchView

/**
 * Also acts as the SettingsListener for the panel it builds: the panel's switches, radio groups
 * and sliders call back into onSwitchChanged, onOptionSelected, onZoomChanged and the other
 * overrides here, which forward the choice as an event.
 */
class StreamerActivity : BaseActivity(), SettingsListener {
    @JvmField
    var gestureDetector: GestureDetector? = null
    @JvmField
    var scaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Launches the platform screen-capture consent intent in startStreaming; its result goes to
     * the ActivityCallback registered in initialize.
     */
    @JvmField
    var projectionLauncher: ResultLauncher? = null
    /**
     * Launches OnboardingActivity from render when the state lists onboarding screens.
     */
    @JvmField
    var onboardingLauncher: ResultLauncher? = null

    /**
     * Starts the streaming service and sets up gestures and result launchers
     */
    override suspend fun initialize() {
        // The base setup runs first, so binding() and the base state are ready before the
        // listeners below are attached to views.
        super.initialize()
        // The intent is kept in serviceIntent so the same service can be addressed again later.
        val intent = Intent(applicationContext, StreamerService::class.java)
        serviceIntent = intent
        // From API 26 an app can only start a service from the background as a foreground service,
        // so the newer call is used there and the plain startService call below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        scaleGestureDetector = ScaleGestureDetector(this, ActivityScaleListener(this))
        gestureDetector = GestureDetector(this, ActivityGestureListener(this))
        // Both launchers are registered with ResultContract(6); only the result handlers differ,
        // ActivityCallback(7, this) here and ResultHandler(17) for onboarding.
        projectionLauncher = registerForResult(
            ResultContract(6), ActivityCallback(7, this)
        )
        // Tapping the duration badge goes to ClickListener in mode 0 with this activity.
        binding().durationBadge.setOnClickListener(
            ClickListener(
                0,
                this
            )
        )
        onboardingLauncher = registerForResult(
            ResultContract(6), ResultHandler(17)
        )
    }

    override fun openSettings() {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(SettingsEvent)
    }

    override fun onTimeSelected(l: Long) {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(TimeEvent(l))
    }

    override fun toggleTorch() {
        val dispatcher = this.eventDispatcher
        // Torch requests are dropped in audio-only mode, where no camera is running.
        if (dispatcher != null && !dispatcher.uiState.value.audioOnly) {
            dispatcher.dispatch(TorchEvent)
        }
    }

    override fun switchCamera() {
        val dispatcher = this.eventDispatcher
        // Passing two nulls leaves the choice of the next camera to the event handler;
        // onCameraSelected passes explicit ids instead.
        if (dispatcher != null && !dispatcher.uiState.value.audioOnly) {
            dispatcher.dispatch(SwitchCameraEvent(null, null))
        }
    }

    /**
     * Looks up the parameters stored for a camera id and physical camera id pair, keyed by
     * CameraKeys.of(s, s2). Returns null when there is no dispatcher, no state value, no parameter
     * map or no entry for that key.
     */
    override fun getCameraParameters(s: String?, s2: String?): CameraParameters? {
        val dispatcher = this.eventDispatcher
        if (dispatcher != null) {
            val uiState = dispatcher.uiState
            val value = uiState.value
            if (value != null) {
                val s3 = value.cameraParameters
                if (s3 != null) {
                    return s3[CameraKeys.of(s, s2)] as CameraParameters?
                }
            }
        }
        return null
    }

    /**
     * Two outcomes only: with screen capture on, the system consent screen is opened through
     * projectionLauncher and the stream start is left to its result; otherwise a StopEvent is
     * dispatched. Nothing happens when the dispatcher is null, or when screen capture is on but
     * the launcher was never created.
     */
    override fun startStreaming() {
        val dispatcher = this.eventDispatcher
        if (dispatcher != null) {
            if (dispatcher.uiState.value.screenCapture) {
                LogTree.info()
                // "media_projection" is the value of Context.MEDIA_PROJECTION_SERVICE.
                val mediaProjectionManager = getSystemService("media_projection") as MediaProjectionManager
                val launcher = this.projectionLauncher
                if (launcher != null) {
                    val intent = mediaProjectionManager.createScreenCaptureIntent()
                    launcher.launch(intent)
                    return
                }
            } else {
                dispatcher.dispatch(StopEvent())
            }
        }
    }

    override fun onZoomChanged(i1: Int, f1: Float) {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(ZoomEvent(i1, f1))
    }

    /**
     * Routes a toggled switch by comparing the option key with the panel's keys. The three audio
     * effects (AEC, AGC, NS) are applied through an AudioEffectEvent and also saved, with slots 0,
     * 1 and 2. Horizon, grid, center and safe area are only dispatched. Low cut, boost and monitor
     * (slots 3, 4, 5) are only saved. Unknown keys and a missing panel are ignored.
     */
    override fun onSwitchChanged(option: String, z: Boolean) {
        val recorder = this.settingsPanel
        if (recorder != null) {
            if (option == recorder.aecKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    // The platform UUID of the effect type is what the AudioEffectEvent carries,
                    // so the handler can find the effect without a separate key.
                    val uuid = AudioEffect.EFFECT_TYPE_AEC
                    dispatcher.dispatch(
                        AudioEffectEvent(
                            uuid,
                            z
                        )
                    )
                }
                // Saving runs even when the dispatcher is null, so the stored preference can
                // change without the live effect changing.
                lifecycleScope.launch(block = SaveOptionTask(this, z, null, 0))
                return
            }
            if (option == recorder.agcKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    val uuid = AudioEffect.EFFECT_TYPE_AGC
                    dispatcher.dispatch(
                        AudioEffectEvent(
                            uuid,
                            z
                        )
                    )
                }
                lifecycleScope.launch(block = SaveOptionTask(this, z, null, 1))
                return
            }
            if (option == recorder.nsKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    val uuid = AudioEffect.EFFECT_TYPE_NS
                    dispatcher.dispatch(
                        AudioEffectEvent(
                            uuid,
                            z
                        )
                    )
                }
                lifecycleScope.launch(block = SaveOptionTask(this, z, null, 2))
                return
            }
            // The overlay switches that lead here are the four added to pages[1] in
            // createSettingsPanel; render then copies the resulting state into gridOverlay.
            if (option == recorder.horizonKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    dispatcher.dispatch(HorizonEvent(z))
                    return
                }
            } else if (option == recorder.gridKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    dispatcher.dispatch(GridEvent(z))
                    return
                }
            } else if (option == recorder.centerKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    dispatcher.dispatch(CenterEvent(z))
                    return
                }
            } else if (option == recorder.safeAreaKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    dispatcher.dispatch(SafeAreaEvent(z))
                    return
                }
            } else {
                // These three switches exist only when createSettingsPanel added the audio
                // section, which it does only when concurrent camera mode is OFF and the panel is
                // not multi-camera.
                if (option == recorder.lowCutKey) {
                    lifecycleScope.launch(block = SaveOptionTask(this, z, null, 3))
                    return
                }
                if (option == recorder.boostKey) {
                    lifecycleScope.launch(block = SaveOptionTask(this, z, null, 4))
                    return
                }
                if (option == recorder.monitorKey) {
                    lifecycleScope.launch(block = SaveOptionTask(this, z, null, 5))
                }
            }
        }
    }

    override fun onCameraSelected(cameraId: String, s: String?) {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(SwitchCameraEvent(cameraId, s))
    }

    override fun onPresetSelected(s: String?) {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(PresetEvent(s))
    }

    override fun onAudioDeviceSelected(info: AudioDeviceInfo?) {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(AudioDeviceEvent(info))
    }

    /**
     * Every preview start attaches the touch listener and launches ActivityTask in mode 1;
     * onPreviewStopped removes the touch listener again.
     */
    override fun onPreviewStarted() {
        super.onPreviewStarted()
        lifecycleScope.launch(block = ActivityTask(this, null, 1))
        binding().previewSurface.setOnTouchListener(ActivityTouchListener(0, this))
    }

    /**
     * Undoes what render set up for the orientation overlay: it hides the indicator, unregisters
     * the listener from the shared sensor provider and clears orientationListener, so the next
     * render with showOrientation on registers a fresh one.
     */
    override fun onPreviewStopped() {
        super.onPreviewStopped()
        val orientation = this.orientationListener
        if (orientation != null) {
            binding().orientationIndicator.visibility = View.GONE
            // Gets the shared provider, creating and storing it on first use; render uses the same
            // get-or-create step, so registration and unregistration reach the same instance.
            val provider = OrientationSensors.instance
                ?: OrientationSensors(2).also { OrientationSensors.instance = it }
            provider.unregister(getSystemService("sensor") as SensorManager, orientation)
        }
        this.orientationListener = null
        binding().previewSurface.setOnTouchListener(null)
    }

    /**
     * Reports the current orientation to the view model
     */
    override suspend fun onServiceReady() {
        // Once the service is ready the current layout is reported as OrientationEvent(landscape
        // flag 1 or 0, display rotation), the same pair onConfigurationChanged sends on every
        // change.
        super.onServiceReady()
        val dispatcher = this.eventDispatcher
        if (dispatcher != null) {
            val i1 = getDisplayRotation()
            val i2 = if (isLandscape()) 1 else 0
            dispatcher.dispatch(
                OrientationEvent(
                    i2,
                    i1
                )
            )
        }
    }

    /**
     * Sets cameraOptionEnabled and optionEnabled from stored preferences. With any concurrent
     * camera mode other than OFF the camera option is forced off and optionEnabled follows the
     * multi-camera option; otherwise the camera option is read as a Boolean and optionEnabled
     * follows the tips option. The string options count as on only when they equal "1".
     */
    override suspend fun loadPreferences() {
        val mode = Preferences.concurrentCameraMode.get(prefs())
        if (mode != ConcurrentCameraMode.OFF) {
            cameraOptionEnabled = false
            optionEnabled = Preferences.multiCameraOption.get(prefs()) == "1"
            return
        }
        val flag = Preferences.cameraOption.get(prefs())
        cameraOptionEnabled = flag as Boolean
        Preferences.extraOption.get(prefs()) == "1"
        optionEnabled = Preferences.tipsOption.get(prefs()) == "1"
    }

    override fun onDurationSelected(l: Long) {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(DurationEvent(l))
    }

    /**
     * The release event is dispatched before the base release runs, while the dispatcher is still
     * reachable.
     */
    override fun release() {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(ReleaseEvent)
        super.release()
    }

    /**
     * Returns true whenever a dispatcher exists, so the key counts as handled even when zoomSteps
     * is 0 and no step is dispatched; returns false only without a dispatcher.
     */
    override fun onZoomKey(i1: Int): Boolean {
        val dispatcher = this.eventDispatcher
        if (dispatcher != null) {
            if (dispatcher.uiState.value.zoomSteps > 0) {
                // zoom in on KEYCODE_ZOOM_IN or volume up, out otherwise
                val z = i1 == 168 || i1 == 24
                dispatcher.dispatch(ZoomStepEvent(z))
            }
            return true
        }
        return false
    }

    /**
     * True when there is no dispatcher, the state is audio-only or no camera id is set; false only
     * for a video state with a camera id.
     */
    override fun isCameraInactive(): Boolean {
        val dispatcher = this.eventDispatcher
        var z = false
        if (dispatcher != null) {
            val uiState = dispatcher.uiState
            if (!uiState.value.audioOnly && uiState.value.cameraId != null) {
                z = true
            }
        }
        return !z
    }

    override fun toggleAudio() {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(ResetEvent)
    }

    /**
     * z asks for the decibel value to be saved, in slot 1 of SaveGainTask; the live gain is
     * dispatched either way.
     */
    override fun onGainChanged(f1: Float, z: Boolean) {
        if (z) {
            lifecycleScope.launch(block = SaveGainTask(this, f1, null, 1))
        }
        val dispatcher = this.eventDispatcher
        if (dispatcher != null) {
            // decibels to linear gain
            val gain = Math.pow(10.0, f1 / 20.0).toFloat()
            dispatcher.dispatch(GainEvent(gain))
        }
    }

    override fun onRefreshClicked() {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(RefreshEvent)
    }

    /**
     * Routes a radio or value choice by option key. AWB and antibanding values are mapped through
     * CameraModes tables, falling back to 1 and 0 for values missing from the table; exposure and
     * the literal "color_temperature_factor" key are parsed with Utils.parseInt. Other keys and a
     * missing panel are ignored.
     */
    override fun onOptionSelected(option: String, value: String) {
        val recorder = this.settingsPanel
        if (recorder != null) {
            if (option == recorder.awbKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    dispatcher.dispatch(
                        AwbEvent(
                            ((CameraModes.awbModes as Map<String, Number>).getOrDefault(
                                value,
                                1
                            )).toInt()
                        )
                    )
                    return
                }
            } else if (option == recorder.exposureKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    dispatcher.dispatch(
                        ExposureEvent(
                            Utils.parseInt(
                                0,
                                value
                            )
                        )
                    )
                    return
                }
            } else if (option == recorder.antibandingKey) {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    dispatcher.dispatch(
                        AntibandingEvent(
                            ((CameraModes.antibandingModes as Map<String, Number>).getOrDefault(
                                value,
                                0
                            )).toInt()
                        )
                    )
                    return
                }
            } else if (option == "color_temperature_factor") {
                val dispatcher = this.eventDispatcher
                if (dispatcher != null) {
                    dispatcher.dispatch(
                        ColorTemperatureEvent(
                            Utils.parseInt(
                                0,
                                value
                            )
                        )
                    )
                }
            }
        }
    }

    override fun onAudioSourceSelected(i1: Int) {
        val dispatcher = this.eventDispatcher
        dispatcher?.dispatch(
            SourceEvent(i1)
        )
    }

    /**
     * After a rotation or other configuration change the orientation is reported again and the
     * preview is resized using the preview dimensions held in the current state.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val dispatcher = this.eventDispatcher
        if (dispatcher != null) {
            val uiState = dispatcher.uiState
            val i1 = getDisplayRotation()
            val i2 = if (isLandscape()) 1 else 0
            dispatcher.dispatch(
                OrientationEvent(
                    i2,
                    i1
                )
            )
            updatePreviewSize(uiState.value.previewWidth, uiState.value.previewHeight)
        }
    }

    /**
     * Applies one UvcState to the views; every step compares or overwrites, so rendering the same
     * state twice leaves the views as they were. The order matters: the panel is rebuilt first so
     * every later step that reads settingsPanel works on the panel that matches this state.
     */
    override suspend fun render(state: UvcState) {
        // A requested restart is performed here and acknowledged with RestartHandledEvent, so the
        // next state no longer carries the request.
        if (state.restartRequired) {
            LogTree.info()
            BaseActivity.restartCapture(this)
            this.eventDispatcher?.dispatch(RestartHandledEvent)
        }
        val current = this.settingsPanel
        // The panel is built for one capture state and one multi-camera flag, and several of its
        // sections are hidden or skipped based on them, so a change in either means tearing it
        // down and building it again.
        if (current != null && (current.captureState != state.captureState || current.multiCamera != state.multiCamera)) {
            destroySettingsPanel()
        }
        // Also covers earlier renders where createSettingsPanel returned without a panel because
        // camera data was missing; each render retries until a panel exists.
        if (this.settingsPanel == null) {
            createSettingsPanel(state)
        }
        val overlay = binding().gridOverlay
        val v = overlay.showGrid
        val z = state.showGrid
        val collection = state.onboardingScreens
        val z2 = state.multiCamera
        val i2 = state.gridStyle
        val set = state.markers
        val z3 = state.showCenter
        val e1 = state.streaming
        // The overlay is written and laid out again only when one of its four inputs differs,
        // avoiding a layout pass on every render.
        if (v != z || overlay.showCenter != z3 || overlay.markers != set || overlay.gridStyle != i2) {
            overlay.showGrid = state.showGrid
            overlay.showCenter = z3
            overlay.markers = set
            overlay.gridStyle = i2
            overlay.requestLayout()
        }
        val orientation = this.orientationListener
        val z4 = orientation != null
        val z5 = state.showOrientation
        // Acts only when the wish to show orientation and the presence of a listener disagree, so
        // repeated renders neither register twice nor unregister twice.
        if (z4 != z5) {
            if (z5) {
                if (orientation == null) {
                    val listener = OrientationListener(this)
                    this.orientationListener = listener
                    val axes = AxisConfig.get()
                    // Configuration.orientation 2 is landscape. In portrait the sensor axes map
                    // straight (X to 0, Y to 1, Z to 2, signs +1, +1, -1); in landscape X and Y
                    // swap and X is negated, so the indicator reads the same for the user in both
                    // layouts.
                    if (resources.configuration.orientation != 2) {
                        axes.axisX = 0
                        axes.axisY = 1
                        axes.axisZ = 2
                        axes.signX = 1
                        axes.signY = 1
                        axes.signZ = -1
                        axes.portrait = true
                    } else {
                        axes.axisX = 1
                        axes.axisY = 0
                        axes.axisZ = 2
                        axes.signX = -1
                        axes.signY = 1
                        axes.signZ = -1
                        axes.portrait = false
                    }
                    // Same get-or-create of the shared provider as in onPreviewStopped, so a
                    // listener registered here is unregistered on the same instance.
                    val provider = OrientationSensors.instance
                        ?: OrientationSensors(2).also { OrientationSensors.instance = it }
                    provider.register(getSystemService("sensor") as SensorManager, listener)
                    binding().orientationIndicator.visibility = View.VISIBLE
                }
            } else {
                if (orientation != null) {
                    binding().orientationIndicator.visibility = View.GONE
                    val provider = OrientationSensors.instance
                        ?: OrientationSensors(2).also { OrientationSensors.instance = it }
                    provider.unregister(getSystemService("sensor") as SensorManager, orientation)
                }
                this.orientationListener = null
            }
        }
        updatePreviewSize(state.previewWidth, state.previewHeight)
        val concurrent = state.concurrentCamera
        if (concurrent != null) {
            val panel = this.settingsPanel
            if (panel != null) {
                panel.concurrentCamera = concurrent
                // Radio child 0 is the "select all" entry and child i (from 1) stands for
                // cameraIds[i - 1], the order createSettingsPanel used when it filled the group. A
                // null selected id checks child 0; otherwise the child whose id matches is
                // checked.
                if (concurrent.mode != ConcurrentCameraMode.OFF) {
                    val group = (panel.pages[0] as LinearLayout)
                        .findViewById<LinearLayout>(panel.concurrentCameraId).getChildAt(1) as RadioGroup
                    val info = panel.concurrentCamera
                    val selected = info.selectedCameraId
                    if (selected == null) {
                        (group.getChildAt(0) as RadioButton).isChecked = true
                    } else {
                        val ids = info.cameraIds
                        val childCount = group.childCount
                        for (i in 1 until childCount) {
                            val child = group.getChildAt(i)
                            if (child is RadioButton && selected == ids[i - 1]) {
                                child.isChecked = true
                            }
                        }
                    }
                }
            }
        }
        val i3 = state.cameraId
        if (i3 != null) {
            val m2 = state.cameraSettings
            if (m2 != null) {
                val panel = this.settingsPanel
                if (panel != null) {
                    val context = panel.context
                    val physicalId = state.physicalCameraId
                    val q = state.zoomSteps
                    val page = panel.pages[0] as LinearLayout
                    // Runs only when the camera or physical camera shown by the panel differs from
                    // the state's. The zoom bar is reset to 0 with a 1.0 label, and its max
                    // follows the step count: 10 steps give max 9, while 0 steps give max 1 with
                    // the bar disabled.
                    if (CameraKeys.of(panel.cameraId, panel.physicalCameraId) != CameraKeys.of(i3, physicalId)) {
                        panel.cameraId = i3
                        panel.physicalCameraId = physicalId
                        val camera = panel.currentCamera()
                        val bar = page.findViewById<SeekBar>(panel.zoomSeekBarId)
                        bar.max = if (q > 0) q - 1 else 1
                        bar.isEnabled = q > 0
                        bar.progress = 0
                        page.findViewById<TextView>(panel.zoomTextId).text = context.getString(2131821607, 1.0f)
                        val stabilization = page.findViewById<SwitchView>(panel.stabilizationSwitchId)
                        stabilization.isEnabled = camera.stabilizationSupported
                        // A camera without stabilization support cannot keep the switch on, so it
                        // is turned off from code, with ignoreNextChange raised just before.
                        if (!camera.stabilizationSupported && stabilization.isChecked) {
                            panel.ignoreNextChange = true
                            stabilization.isChecked = false
                        }
                    }
                    // From here on the controls are synced on every render with camera settings,
                    // whether or not the camera changed.
                    val key = CameraKeys.of(panel.cameraId, panel.physicalCameraId)
                    val flipGroup = page.findViewById<LinearLayout>(panel.flipCameraId).getChildAt(1) as RadioGroup
                    val values = panel.flipCameraValues.toTypedArray()
                    LogTree.info(key, values.joinToString(" "))
                    // checkOption selects the radio whose value in values equals key; the values
                    // are the ones stored in flipCameraValues when the group was built.
                    SettingsPanel.checkOption(flipGroup, values, key)
                    val camera = panel.currentCamera()
                    // The state's antibanding mode goes through the ANTIBANDING_MODES table and is
                    // kept as a string so it can be compared with the string-array values behind
                    // the radio group; the AWB mode below is handled the same way.
                    panel.antibanding = (SettingsPanel.lookup(SettingsPanel.ANTIBANDING_MODES, m2.antibanding) as Int).toString()
                    val antibandingGroup = page.findViewById<LinearLayout>(panel.antibandingId).getChildAt(1) as RadioGroup
                    SettingsPanel.checkOption(antibandingGroup, context.resources.getStringArray(2130903041), panel.antibanding)
                    panel.awbMode = (SettingsPanel.lookup(SettingsPanel.AWB_MODES, m2.awbMode) as Int).toString()
                    val awbLayout = page.findViewById<LinearLayout>(panel.awbId)
                    val awbSwitch = awbLayout.getChildAt(0) as SwitchView
                    val awbGroup = awbLayout.getChildAt(1) as RadioGroup
                    SettingsPanel.checkOption(awbGroup, context.resources.getStringArray(2130903043), panel.awbMode)
                    val colorBar = page.findViewById<SeekBar>(panel.colorTemperatureSeekBarId)
                    // The color temperature slider is usable only while the AWB mode equals the
                    // panel's "off" value.
                    colorBar.isEnabled = panel.awbOffValue == panel.awbMode
                    colorBar.progress = panel.colorSettings().progress
                    panel.updateAwbControls(awbSwitch.isChecked)
                    panel.exposure = m2.exposure
                    val exposureBar = page.findViewById<SeekBar>(panel.exposureSeekBarId)
                    // Finds the slider position of the current exposure by walking the range from
                    // its lower end. Example: range -12..12 with exposure 3 gives progress 15. If
                    // no value matches, the progress stays as it was.
                    var value = camera.exposureRange.lower
                    var index = 0
                    while (value <= camera.exposureRange.upper) {
                        if (value == panel.exposure) {
                            exposureBar.progress = index
                            break
                        }
                        value++
                        index++
                    }
                    panel.focusMode = m2.focusMode
                    panel.focusDistance = m2.focusDistance
                    val focusLayout = page.findViewById<LinearLayout>(panel.focusModeId)
                    val focusSwitch = focusLayout.getChildAt(0) as SwitchView
                    val focusGroup = focusLayout.getChildAt(1) as RadioGroup
                    val focusBar = page.findViewById<SeekBar>(panel.focusDistanceSeekBarId)
                    val focusText = page.findViewById<TextView>(panel.focusDistanceTextId)
                    // focus mode 0 is manual focus
                    val manual = panel.focusMode == 0
                    // Defaults for the focus row; they are kept unless the mode is manual and a
                    // matching slider position above 0 is found.
                    var text = context.getString(2131820822)
                    var progress = 0
                    if (manual) {
                        val max = focusBar.max
                        // Searches for the first position whose distance is within 0.002 of
                        // panel.focusDistance.
                        while (progress <= max) {
                            // the seek bar maps to the focus distance on a logarithmic scale
                            val distance = ((Math.pow(100.0, progress.toDouble() / max) - 1.0) / 99.0 * camera.minFocusDistance).toFloat()
                            if (Math.abs(distance - panel.focusDistance) < 0.002f) {
                                break
                            }
                            progress++
                        }
                        // When no position matched, the loop ends at max + 1 and the slider falls
                        // back to 0.
                        if (progress > max) {
                            progress = 0
                        }
                        if (progress > 0) {
                            // The distance label is only shown for positions above 0, formatted
                            // from 1 / focusDistance; at 0 it would divide by a zero distance.
                            text = context.getString(2131820818, 1.0f / panel.focusDistance)
                        }
                    }
                    // Radio child 1 is checked for manual focus and child 0 otherwise, so the
                    // group order must match that of the focus option array used to build it.
                    focusGroup.check(focusGroup.getChildAt(if (manual) 1 else 0).id)
                    focusBar.isEnabled = manual
                    focusBar.progress = progress
                    focusText.text = text
                    focusText.visibility = if (manual) View.VISIBLE else View.INVISIBLE
                    panel.updateFocusControls(camera, focusSwitch.isChecked)
                }
            }
            val panel = this.settingsPanel
            if (panel != null) {
                val stabilizationEnabled = state.videoStabilization
                val stabilization = (panel.pages[0] as LinearLayout).findViewById<SwitchView>(panel.stabilizationSwitchId)
                // The switch is only written when it differs from the state, with ignoreNextChange
                // raised first, the same pairing used when the camera changed.
                if (stabilization.isChecked != stabilizationEnabled) {
                    panel.ignoreNextChange = true
                    stabilization.isChecked = stabilizationEnabled
                }
            }
            val layersPanel = this.settingsPanel
            if (layersPanel != null) {
                // A layer counts as on when its key is in either the active set or the extra set.
                val active = state.activeLayers union state.extraLayers
                // updatingLayers stays true while switches are set from state, marking these
                // changes as coming from code rather than from the user.
                layersPanel.updatingLayers = true
                val layers = layersPanel.layers
                for (layerIndex in layers.keys) {
                    val config = layers[layerIndex]
                    val layerSwitch = layersPanel.layerSwitches[layerIndex]
                    if (config != null && layerSwitch != null) {
                        layerSwitch.isChecked = active.contains(config.layerKey())
                    }
                }
                layersPanel.updatingLayers = false
            }
        }
        val message = state.message
        val messageView = binding().messageText
        // An empty message is treated like a null one and only hides the text view.
        if (message != null && message.length != 0) {
            messageView.text = message
            messageView.visibility = View.VISIBLE
        } else {
            messageView.visibility = View.INVISIBLE
        }
        val audioConfig = state.audioConfig
        if (audioConfig != null) {
            this.settingsPanel?.setAudioConfig(audioConfig, state.audioEffects)
        }
        // Audio device lists are only applied from API 29 (Android Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val devices = state.audioDevices
            if (devices != null) {
                this.settingsPanel?.setAudioDevices(devices)
            }
        }
        val gainPanel = this.settingsPanel
        if (gainPanel != null) {
            val gainDb = GainUtils.toDecibels(state.gain)
            // The gain controls live on pages[3]; the stored decibel value is set before
            // updateGainViews so the bar and label are drawn from it.
            val page = gainPanel.pages[3] as LinearLayout
            val bar = page.findViewById<SeekBar>(gainPanel.gainSeekBarId)
            val text = page.findViewById<TextView>(gainPanel.gainTextId)
            gainPanel.gainDb = gainDb
            gainPanel.updateGainViews(bar, text)
        }
        val views = binding()
        val h = views.durationBadge
        val e2 = views.durationText
        // When not streaming, the stream info in the panel is cleared.
        if (!e1) {
            this.settingsPanel?.setStreamInfo(null)
        }
        // e1 is the streaming flag read from the state above; it also drives the live indicator,
        // the mode button and the broadcast button background.
        views.liveIndicator.visibility = if (e1) View.VISIBLE else View.INVISIBLE
        views.recordIndicator.visibility = if (state.recording) View.VISIBLE else View.INVISIBLE
        views.audioLevelMeter.visibility = if (state.audioLevelVisible) View.VISIBLE else View.INVISIBLE
        views.concurrentIndicator.visibility =
            if (z2) View.VISIBLE else View.INVISIBLE
        val l = state.duration
        // The badge and its text are shown together only for a positive duration.
        if (l > 0L) {
            e2.text = getString(2131820635, l)
            e2.visibility = View.VISIBLE
            h.visibility = View.VISIBLE
        } else {
            e2.visibility = View.INVISIBLE
            h.visibility = View.INVISIBLE
        }
        val f1 = state.audioEnabled
        val b1 = state.captureState
        val views3 = binding()
        val l1 = views3.cameraButton
        val o2 = views3.switchCameraButton
        val i4 = views3.broadcastButton
        val k1 = views3.micButton
        val j1 = views3.torchButton
        j1.visibility = if (state.torchAvailable) View.VISIBLE else View.INVISIBLE
        views3.settingsButton.visibility = View.VISIBLE
        i4.visibility = View.VISIBLE
        k1.visibility = View.VISIBLE
        // Camera and switch-camera buttons are hidden in audio-only mode; the settings, broadcast
        // and mic buttons are always visible.
        val i5 = if (!state.audioOnly) View.VISIBLE else View.INVISIBLE
        o2.visibility = i5
        l1.visibility = i5
        // The mode button can be used only when not streaming and not in multi-camera mode.
        BaseActivity.setButtonEnabled(
            views3.modeButton,
            !e1 && !z2
        )
        val e0 = I1_2.e0(b1)
        val z6 = !e0
        // When the check on the capture state returns true, the torch, mic and switch-camera
        // buttons are disabled and the camera button is drawn at full opacity with one background;
        // otherwise they are enabled and the camera button is dimmed to 0.6.
        BaseActivity.setButtonEnabled(j1, z6)
        BaseActivity.setButtonEnabled(k1, z6)
        BaseActivity.setButtonEnabled(o2, z6)
        if (e0) {
            l1.alpha = 1.0f
            l1.setBackgroundResource(2131230863)
        } else {
            l1.alpha = 0.6f
            l1.setBackgroundResource(2131230862)
        }
        if (tipsEnabled) {
            // Picks the tip text from the capture state's ordinal: ordinals 1 and 2 each have
            // their own tip, while 0 and 3 share a pair chosen by the streaming flag. Any other
            // ordinal throws.
            val i6: Int = when (b1.ordinal) {
                1 -> 2131821440
                2 -> 2131821229
                0, 3 -> if (e1) 2131821230 else 2131821441
                else -> throw NoWhenBranchMatchedException()
            }
            // A tip is shown only when the chosen text differs from the last one, so identical
            // renders do not restart its animation.
            if (i6 != tipResId) {
                // The previous tip job is cancelled and any visible tip on the camera button
                // hidden before the new one is built.
                tipJob?.cancel(null)
                val tips = this.tipsManager
                if (tips != null) {
                    tips.hide(binding().cameraButton)
                    val l2: View = binding().cameraButton
                    val root = binding().root
                    val string = getString(i6)
                    resources.getColor(2131099696)
                    val color1 = resources.getColor(2131100438, null)
                    // Tip views are cached by the id of their anchor view; a cached view is reused
                    // as it stands and not rebuilt.
                    val c1 = tips.tipViews as HashMap<Int, View>
                    val view1: View?
                    if (root == null) {
                        Log.e("g0", "Unable to create a tip, root layout is null")
                        view1 = null
                    } else if (c1.containsKey(l2.id)) {
                        view1 = c1[l2.id]
                    } else {
                        val view2 = TextView(this)
                        view1 = view2
                        view2.text = string
                        view1.visibility = View.INVISIBLE
                        view2.gravity = 8388611
                        view2.setTextAppearance(2131886841)
                        // 3 places the tip on the left of the anchor, 4 on the right
                        val i7 = if (Utils.isRtl()) 4 else 3
                        if (i7 != 3) {
                            if (i7 == 4) {
                                TipArrows.setArrow(
                                    view2,
                                    if (!Utils.isRtl()) 2131231003 else 2131231004,
                                    color1
                                )
                            }
                        } else {
                            TipArrows.setArrow(
                                view2,
                                if (!Utils.isRtl()) 2131231004 else 2131231003,
                                color1
                            )
                        }
                        // The view is added to the root before it is measured and positioned, and
                        // it stays invisible until the animation below shows it.
                        root.addView(view1)
                        var point = Point()
                        val is1 = IntArray(2)
                        l2.getLocationOnScreen(is1)
                        val i8 = is1[0]
                        val i9 = l2.width + i8
                        val i10 = is1[1]
                        l2.height
                        val is2 = IntArray(2)
                        root.getLocationOnScreen(is2)
                        val i11 = is2[0]
                        val i12 = root.width + i11
                        root.height
                        view1.measure(-2, -2)
                        val view3: ViewGroup
                        // Places the tip beside the anchor and centers it vertically on it.
                        // Example on the left side: an anchor from x=900 to 1000 and a 300-wide
                        // tip give x=600; a 1000-wide tip would give x=-100, so with root at 0 and
                        // left padding 16 it is moved to x=16 and its width cut to 884.
                        if (i7 != 3) {
                            if (i7 != 4) {
                                view3 = root
                            } else {
                                point = Point()
                                point.x = i9
                                val layoutParams = view1.layoutParams
                                // On the right side the tip starts at the anchor's right edge; if
                                // it would pass the root's right edge minus padding, its width is
                                // cut to exactly the space left.
                                val i13 = i12 - root.paddingRight - i9
                                view3 = root
                                val x = point.x
                                if (view1.measuredWidth + x > i12 - view3.paddingRight) {
                                    layoutParams.width = i13
                                    layoutParams.height = -2
                                    view1.layoutParams = layoutParams
                                    TextViews.setMaxWidth(view2, layoutParams.width)
                                }
                                // Vertical center: anchor top plus half the height difference,
                                // e.g. anchor at y=500 with height 100 and a 40-high tip gives
                                // y=530.
                                point.y = (l2.height - view1.measuredHeight) / 2 + i10
                            }
                        } else {
                            view3 = root
                            point = Point()
                            point.x = i8 - view1.measuredWidth
                            val layoutParams = view1.layoutParams
                            val i13 = view3.paddingLeft + i11
                            if (point.x < i13) {
                                point.x = i13
                                layoutParams.width = i8 - i13
                                layoutParams.height = -2
                                view1.layoutParams = layoutParams
                                TextViews.setMaxWidth(view2, layoutParams.width)
                            }
                            point.y = (l2.height - view1.measuredHeight) / 2 + i10
                        }
                        val x = point.x
                        Utils.isRtl()
                        point.x = x
                        // The screen position is turned into one relative to the root's padding
                        // box, then into a translation from where the view currently sits on
                        // screen.
                        point.x = x - view3.paddingLeft
                        point.y -= view3.paddingTop
                        val is3 = IntArray(2)
                        view1.getLocationOnScreen(is3)
                        val i13 = is3[0]
                        view1.width
                        val i14 = is3[1]
                        view1.height
                        val i15 = point.x - i13
                        val i16 = point.y - i14
                        // In right-to-left layouts the horizontal translation is negated.
                        view1.translationX = if (!Utils.isRtl()) i15.toFloat() else (-i15).toFloat()
                        view1.translationY = i16.toFloat()
                        // Tapping the tip hands it to TipClickListener with the tips manager.
                        view1.setOnClickListener(TipClickListener(0, tips))
                        val id = l2.id
                        // The anchor id is both the view's tag and its key in the cache.
                        view1.tag = id
                        c1[id] = view1
                    }
                    if (view1 != null) {
                        val l3 = tips.duration
                        // The tip grows from nothing to full size and opacity over tips.duration,
                        // with the overshoot making it briefly pass full size.
                        view1.alpha = 0.0f
                        view1.visibility = View.VISIBLE
                        val animator = ObjectAnimator.ofPropertyValuesHolder(
                            view1,
                            PropertyValuesHolder.ofFloat(
                                "alpha",
                                0.0f, 1.0f
                            ),
                            PropertyValuesHolder.ofFloat(
                                "scaleX",
                                0.0f, 1.0f
                            ),
                            PropertyValuesHolder.ofFloat(
                                "scaleY",
                                0.0f, 1.0f
                            )
                        )
                        animator.duration = l3
                        animator.interpolator = OvershootInterpolator()
                        animator.start()
                    }
                }
                // The new text id is recorded even when no tips manager exists, so the same tip is
                // not attempted again on the next render.
                tipResId = i6
                // A new ActivityTask in mode 0 is started for each new tip and kept so the next
                // change can cancel it.
                tipJob = lifecycleScope.launch(block = ActivityTask(this, null, 0))
            }
        }
        i4.setBackgroundResource(if (e1) 2131230868 else 2131230867)
        // The mic button reflects whether audio is enabled, dimmed to 0.3 when it is off; the
        // level meter is set active to match and marked for a redraw.
        if (f1) {
            k1.alpha = 1.0f
            k1.setBackgroundResource(2131230859)
            k1.setImageResource(2131230861)
        } else {
            k1.alpha = 0.3f
            k1.setBackgroundResource(2131230856)
            k1.setImageResource(2131230860)
        }
        val meter = views3.audioLevelMeter
        meter.active = f1
        meter.needsUpdate = true
        // The dialog is shown while the state asks for it and dismissed and cleared otherwise.
        if (state.showDialog) {
            showAlertDialog()
        } else {
            val dialog = this.alertDialog
            dialog?.dismiss()
            this.alertDialog = null
        }
        // A non-empty list of screens opens OnboardingActivity with them under the "screens"
        // extra, then OnboardingShownEvent reports that the launch took place.
        if (!collection.isEmpty()) {
            val intent = Intent(this, OnboardingActivity::class.java)
            val list = ArrayList<String>()
            list.addAll(collection)
            intent.putStringArrayListExtra("screens", list)
            val launcher = this.onboardingLauncher
            launcher?.launch(intent)
            val dispatcher = this.eventDispatcher
            dispatcher?.dispatch(OnboardingShownEvent)
        }
    }

    /**
     * Updates the zoom readout from live statistics. The on-screen zoom text is hidden at exactly
     * 1.0; the panel's zoom slider and label are synced only when the state has a camera and is
     * not audio-only.
     */
    override fun updateStatistics(statistics: StreamStatistics) {
        super.updateStatistics(statistics)
        val f1 = statistics.zoomProgress
        val e1 = statistics.zoom
        val dispatcher = this.eventDispatcher
        if (dispatcher != null) {
            val view = binding().zoomText
            view.text = getString(2131821607, e1)
            view.visibility =
                if (e1 == 1.0f) View.INVISIBLE else View.VISIBLE
            val value = dispatcher.uiState.value
            if (!value.audioOnly && value.cameraId != null) {
                val panel = this.settingsPanel
                if (panel != null) {
                    val page = panel.pages[0] as LinearLayout
                    page.findViewById<SeekBar>(panel.zoomSeekBarId).progress = f1
                    page.findViewById<TextView>(panel.zoomTextId).text = panel.context.getString(2131821607, e1)
                }
            }
        }
    }

    /**
     * Builds the settings panel for a state and stores it in settingsPanel only when it completes.
     * Audio-only states get a panel without camera controls. Otherwise camera infos, camera id,
     * camera list, camera settings and concurrent camera info must all be present, or it returns
     * with no panel and render calls it again on a later state. Page 0 gets the camera controls,
     * page 1 the overlay switches and page 2 the layer switches.
     */
    suspend fun createSettingsPanel(x: UvcState) {
        LogTree.verbose()
        val audioOnly = x.audioOnly
        val concurrent = x.concurrentCamera
        val settings = x.cameraSettings
        val cameraList = x.cameraList
        val cameraId = x.cameraId
        val cameraInfos = x.cameraInfos
        if (audioOnly) {
            val views = binding()
            val map = loadCameras()
            val d = LocationSupport.isAvailable()
            // The panel gets this activity twice, as context and as its listener, plus the cameras
            // from loadCameras and whether location support is available.
            this.settingsPanel = SettingsPanel(this, views, this, map, d, x.captureState, x.multiCamera)
            binding().settingsButton.visibility = View.VISIBLE
            return
        }
        if (cameraInfos == null || cameraId == null || cameraList == null || settings == null || concurrent == null) {
            return
        }
        val a1 = binding()
        val physicalId = x.physicalCameraId
        val p = x.videoStabilization
        val map = loadCameras()
        val d = LocationSupport.isAvailable()
        val b1 = x.captureState
        val z = x.multiCamera
        val q = x.zoomSteps
        val recorderNew = SettingsPanel(
            this,
            a1,
            this,
            map,
            d,
            b1,
            z
        )
        recorderNew.cameraList = cameraList
        val i3 = settings.focusMode
        recorderNew.focusMode = i3
        recorderNew.focusDistance = settings.focusDistance
        recorderNew.cameras = cameraInfos
        recorderNew.cameraId = cameraId
        recorderNew.physicalCameraId = physicalId
        val s = recorderNew.safeAreaKey
        val r1 = recorderNew.horizonKey
        val q1 = recorderNew.centerKey
        val p1 = recorderNew.gridKey
        val c1 = recorderNew.prefs
        // If any step throws NumberFormatException, the assignments after it are skipped, so the
        // later fields keep the values the panel started with.
        try {
            recorderNew.focusModeValue =
                if (i3 == 0) recorderNew.focusManualValue else recorderNew.focusAutoValue
            recorderNew.awbMode =
                (SettingsPanel.lookup(SettingsPanel.AWB_MODES, settings.awbMode) as Int).toString()
            recorderNew.antibanding =
                (SettingsPanel.lookup(SettingsPanel.ANTIBANDING_MODES, settings.antibanding) as Int).toString()
            recorderNew.exposure = settings.exposure
            // The initial color temperature is taken from the panel's own color settings, not from
            // the state.
            recorderNew.colorTemperature = recorderNew.colorSettings().progress
            recorderNew.gridEnabled = c1.getBoolean(p1)
            recorderNew.centerEnabled = c1.getBoolean(q1)
            recorderNew.horizonEnabled = c1.getBoolean(r1)
            recorderNew.safeAreaEnabled = c1.getBoolean(s)
        } catch (nfe: NumberFormatException) {
            // keep the panel defaults
        }
        recorderNew.concurrentCamera = concurrent
        val f01 = recorderNew.pages
        val layout = f01[0] as LinearLayout
        val layout1 = f01[0] as LinearLayout
        val s2 = CameraKeys.of(recorderNew.cameraId, recorderNew.physicalCameraId)
        val list = ArrayList<String>()
        val list1 = ArrayList<String>()
        // Fills labels (list) and values (list1) for the flip-camera group; the order of the three
        // calls sets the order of the entries.
        recorderNew.addCameras(list, list1, 1)
        recorderNew.addCameras(list, list1, 0)
        recorderNew.addCameras(list, list1, 2)
        val ss = list.toTypedArray()
        val ss1 = list1.toTypedArray()
        val context = recorderNew.context
        // The group is checked on the key of the current camera and physical camera, the same key
        // render compares when it syncs the group.
        val f1 = recorderNew.addRadioGroup(layout1, "flip_camera", context.getString(2131820702), ss, ss1, s2, false, false)
        recorderNew.flipCameraId = f1
        val a2 = recorderNew.concurrentCamera.mode
        val e1 = recorderNew.captureState
        // The flip group and the concurrent selection group below are never both visible: the
        // first is hidden whenever concurrent mode is on, the second whenever it is OFF, and both
        // in STANDBY or PAUSED.
        if (a2 != ConcurrentCameraMode.OFF || e1 == CaptureState.STANDBY || e1 == CaptureState.PAUSED) {
            layout1.findViewById<LinearLayout>(f1).visibility = View.GONE
        }
        // Kept so render can check the same values against the current camera key.
        recorderNew.flipCameraValues = list1
        val layout2 = f01[0] as LinearLayout
        val c2 = recorderNew.concurrentCamera.selectedCameraId
        // With no selected concurrent camera, the "select all" entry is checked.
        val s3 = c2 ?: "concurrent_camera_select_all"
        val list2 = ArrayList<String>()
        val list3 = ArrayList<String>()
        list2.add(context.getString(2131820747))
        list3.add("concurrent_camera_select_all")
        val b2 = recorderNew.concurrentCamera.cameraIds
        val size = b2.size
        var i4 = 0
        // Only camera ids with a known camera info get an entry after the leading "select all";
        // render maps radio child i to cameraIds[i - 1].
        while (i4 < size) {
            val s4 = b2[i4]
            i4++
            val info = recorderNew.cameras[s4]
            if (info != null) {
                recorderNew.addCameraEntry(list2, list3, info, s4)
            }
        }
        val ss2 = list2.toTypedArray()
        val ss3 = list3.toTypedArray()
        val f2 = recorderNew.addRadioGroup(layout2, "concurrent_camera_select", context.getString(2131820748), ss2, ss3, s3, false, false)
        recorderNew.concurrentCameraId = f2
        if (recorderNew.concurrentCamera.mode == ConcurrentCameraMode.OFF || e1 == CaptureState.STANDBY || e1 == CaptureState.PAUSED) {
            layout2.findViewById<LinearLayout>(f2).visibility = View.GONE
        }
        recorderNew.addSpacer(layout, 8)
        val stabilization = SwitchView(context)
        recorderNew.stabilizationSwitchId = View.generateViewId()
        stabilization.id = recorderNew.stabilizationSwitchId
        stabilization.setText(2131821506)
        stabilization.isChecked = p
        // The stabilization switch starts from the state and is enabled only when the current
        // camera supports stabilization.
        stabilization.setOnCheckedChangeListener(SwitchListener(2, recorderNew))
        stabilization.isEnabled = recorderNew.currentCamera().stabilizationSupported
        layout.addView(stabilization)
        recorderNew.addSpacer(layout, 8)
        val exposure = recorderNew.exposure
        val camera = recorderNew.currentCamera()
        // The slider has upper + |lower| positions beyond 0, so i6 labels. Example with range
        // -2..2 and step 0.5: max 4, five labels; the first label value is round(-2 × 0.5) = -1,
        // and each position adds 0.5, giving -1, -0.5, 0, +0.5, +1.
        val abs = Math.abs(camera.exposureRange.lower)
        val i5 = camera.exposureRange.upper + abs
        val i6 = i5 + 1
        var f3 = Math.round(camera.exposureRange.lower * camera.exposureStep).toFloat()
        // Positive values get a leading plus and at most one decimal digit; the position whose raw
        // value is 0 is always labeled "0".
        val format: NumberFormat = DecimalFormat("+0.#;-0.#")
        val ss4 = arrayOfNulls<String>(i6)
        val ss5 = arrayOfNulls<String>(i6)
        var intValue = camera.exposureRange.lower
        var i7 = 0
        var i8 = 0
        var i9 = 0
        // In one pass this fills the raw values (ss5) and labels (ss4), and finds the position of
        // the current exposure (i7) and of zero (i8); i7 stays 0 when the current exposure is not
        // in the range.
        while (intValue <= camera.exposureRange.upper) {
            ss5[i9] = intValue.toString()
            ss4[i9] = if (intValue == 0) "0" else format.format(f3.toDouble())
            f3 += camera.exposureStep
            if (intValue == exposure) {
                i7 = i9
            }
            if (intValue == 0) {
                i8 = i9
            }
            intValue++
            i9++
        }
        val view2: TextView = AppCompatTextView(context, null)
        view2.text = context.getString(2131820811)
        view2.gravity = 3
        val exposureBar = SeekBarView(context, null)
        recorderNew.exposureSeekBarId = View.generateViewId()
        exposureBar.id = recorderNew.exposureSeekBarId
        exposureBar.max = i5
        exposureBar.progress = i7
        exposureBar.layoutParams = LinearLayout.LayoutParams(-2, -1, 0.8f)
        val view3 = AppCompatTextView(context, null)
        view3.text = context.getString(2131820808, ss4[i7])
        // A long click on the value label is handled with the index of zero and the raw values.
        view3.setOnLongClickListener(ExposureLongClickListener(recorderNew, layout, i8, ss5))
        exposureBar.setOnSeekBarChangeListener(ExposureSeekListener(recorderNew, view3, ss4, ss5))
        layout.addView(view2)
        val layout3 = LinearLayout(context)
        layout3.layoutParams = LinearLayout.LayoutParams(-1, -2)
        layout3.orientation = LinearLayout.HORIZONTAL
        layout3.addView(exposureBar)
        layout3.addView(view3)
        layout.addView(layout3)
        recorderNew.addHint(layout, "", context.getString(2131820812), false)
        recorderNew.addSpacer(layout, 8)
        val view4: TextView = AppCompatTextView(context, null)
        view4.text = context.getString(2131821606)
        view4.gravity = 3
        val zoomBar = SeekBarView(context, null)
        recorderNew.zoomSeekBarId = View.generateViewId()
        zoomBar.id = recorderNew.zoomSeekBarId
        // Same sizing rule as when render resets zoom after a camera change: max is steps minus 1,
        // or 1 when there are no steps.
        zoomBar.max = if (q > 0) q - 1 else 1
        zoomBar.layoutParams = LinearLayout.LayoutParams(-2, -1, 0.2f)
        val view5 = AppCompatTextView(context, null)
        recorderNew.zoomTextId = View.generateViewId()
        view5.id = recorderNew.zoomTextId
        view5.text = context.getString(2131821607, 1.0f)
        // Zoom slider moves go to PanelSeekListener in mode 0; the color temperature slider uses
        // mode 1.
        zoomBar.setOnSeekBarChangeListener(PanelSeekListener(recorderNew, 0))
        layout.addView(view4)
        val layout4 = LinearLayout(context)
        layout4.layoutParams = LinearLayout.LayoutParams(-1, -2)
        layout4.orientation = LinearLayout.HORIZONTAL
        layout4.addView(zoomBar)
        layout4.addView(view5)
        layout.addView(layout4)
        recorderNew.addSpacer(layout, 8)
        // The focus mode option comes first so the distance row can follow it on page 0; the
        // distance row starts hidden and disabled, and updateFocusControls then sets their
        // visibility for the current camera.
        recorderNew.focusModeId = recorderNew.addRadioOption(layout, "focus_mode_camera2", 2131820825, 2130903044, 2130903045, recorderNew.focusModeValue)
        val group = f01[0] as ViewGroup
        val focusBar = SeekBarView(context, null)
        recorderNew.focusDistanceSeekBarId = View.generateViewId()
        focusBar.id = recorderNew.focusDistanceSeekBarId
        // The 0..1000 range is the max that render's logarithmic search walks.
        focusBar.max = 1000
        focusBar.progress = 0
        focusBar.layoutParams = LinearLayout.LayoutParams(-2, -1, 0.2f)
        focusBar.isEnabled = false
        val view6 = AppCompatTextView(context, null)
        recorderNew.focusDistanceTextId = View.generateViewId()
        view6.id = recorderNew.focusDistanceTextId
        view6.visibility = View.INVISIBLE
        view6.text = context.getString(2131820822)
        focusBar.setOnSeekBarChangeListener(FocusSeekListener(recorderNew, view6, 1))
        val layout5 = LinearLayout(context)
        recorderNew.focusDistanceLayoutId = View.generateViewId()
        layout5.id = recorderNew.focusDistanceLayoutId
        layout5.layoutParams = LinearLayout.LayoutParams(-1, -2)
        layout5.orientation = LinearLayout.HORIZONTAL
        layout5.addView(focusBar)
        layout5.addView(view6)
        layout5.visibility = View.GONE
        group.addView(layout5)
        val resources = context.resources
        recorderNew.focusHintId = recorderNew.addHint(layout, resources.getString(2131820825), resources.getString(2131820819), true)
        val resources1 = context.resources
        recorderNew.focusManualHintId = recorderNew.addHint(layout, resources1.getString(2131820825), resources1.getString(2131821362), true)
        recorderNew.updateFocusControls(recorderNew.currentCamera(), false)
        recorderNew.addSpacer(layout, 8)
        val y = recorderNew.awbMode
        // The color temperature row follows the AWB option; it starts hidden and is enabled only
        // when the AWB mode is the "off" value, the same rule render applies.
        recorderNew.awbId = recorderNew.addRadioOption(layout, recorderNew.awbKey, 2131820652, 2130903042, 2130903043, y)
        val z1 = recorderNew.colorTemperature
        val group1 = f01[0] as ViewGroup
        val colorBar = SeekBarView(context, null)
        recorderNew.colorTemperatureSeekBarId = View.generateViewId()
        colorBar.id = recorderNew.colorTemperatureSeekBarId
        colorBar.max = 100
        colorBar.progress = z1
        colorBar.layoutParams = LinearLayout.LayoutParams(-2, -1, 1.0f)
        colorBar.setOnSeekBarChangeListener(PanelSeekListener(recorderNew, 1))
        val layout6 = LinearLayout(context)
        recorderNew.colorTemperatureLayoutId = View.generateViewId()
        layout6.id = recorderNew.colorTemperatureLayoutId
        layout6.layoutParams = LinearLayout.LayoutParams(-1, -2)
        layout6.orientation = LinearLayout.HORIZONTAL
        layout6.addView(colorBar)
        layout6.visibility = View.GONE
        colorBar.isEnabled = recorderNew.awbOffValue == recorderNew.awbMode
        group1.addView(layout6)
        val resources2 = context.resources
        recorderNew.awbManualHintId = recorderNew.addHint(layout, resources2.getString(2131820652), resources2.getString(2131821362), true)
        recorderNew.updateAwbControls(false)
        val f4 = recorderNew.multiCamera
        // In multi-camera mode the spacer is skipped and the antibanding option, though built, is
        // hidden.
        if (!f4) {
            recorderNew.addSpacer(layout, 8)
        }
        val s4 = recorderNew.antibanding
        recorderNew.antibandingId = recorderNew.addRadioOption(layout, recorderNew.antibandingKey, 2131820606, 2130903040, 2130903041, s4)
        val i10 = recorderNew.antibandingId
        if (f4) {
            layout.findViewById<View>(i10).visibility = View.GONE
        }
        // The audio section with low cut, boost and monitor switches exists only outside
        // concurrent and multi-camera modes; its initial switch states come from prefs under the
        // same keys onSwitchChanged matches.
        if (recorderNew.concurrentCamera.mode == ConcurrentCameraMode.OFF && !f4) {
            recorderNew.addSpacer(layout, 16)
            recorderNew.addDivider(layout)
            recorderNew.addSpacer(layout, 8)
            val group2 = f01[0] as ViewGroup
            val layout7 = LinearLayout(context)
            layout7.layoutParams = LinearLayout.LayoutParams(-1, -2)
            layout7.orientation = LinearLayout.VERTICAL
            val view7 = TextView(context)
            view7.setTypeface(null, 1)
            view7.setText(2131821495)
            view7.layoutParams = LinearLayout.LayoutParams(-1, -2)
            val view8 = TextView(context)
            view8.setText(2131821496)
            view8.layoutParams = LinearLayout.LayoutParams(-1, -2)
            layout7.addView(view7)
            recorderNew.addSpacer(layout7, 2)
            val m3 = recorderNew.lowCutKey
            recorderNew.addSwitch(layout7, m3, 2131821494, c1.getBoolean(m3))
            recorderNew.addSpacer(layout7, 4)
            val n2 = recorderNew.boostKey
            recorderNew.addSwitch(layout7, n2, 2131821493, c1.getBoolean(n2))
            recorderNew.addSpacer(layout7, 4)
            val o3 = recorderNew.monitorKey
            recorderNew.addSwitch(layout7, o3, 2131821497, c1.getBoolean(o3))
            recorderNew.addSpacer(layout7, 4)
            layout7.addView(view8)
            group2.addView(layout7)
        }
        // The four overlay switches use the keys whose changes onSwitchChanged turns into grid,
        // center, horizon and safe-area events.
        val overlayPage = f01[1] as LinearLayout
        recorderNew.addSpacer(overlayPage, 8)
        recorderNew.addSwitch(overlayPage, p1, 2131821410, recorderNew.gridEnabled)
        recorderNew.addSpacer(overlayPage, 8)
        recorderNew.addSwitch(overlayPage, q1, 2131821415, recorderNew.centerEnabled)
        recorderNew.addSpacer(overlayPage, 8)
        recorderNew.addSwitch(overlayPage, r1, 2131821412, recorderNew.horizonEnabled)
        recorderNew.addSpacer(overlayPage, 8)
        recorderNew.addSwitch(overlayPage, s, 2131821409, recorderNew.safeAreaEnabled)
        // Both maps are cleared so a rebuilt panel does not keep entries from an earlier list;
        // each map is keyed by position in the sorted list.
        val layers = recorderNew.layers
        layers.clear()
        val layerSwitches = recorderNew.layerSwitches
        layerSwitches.clear()
        val list4 = BoxStoreHolder.boxStore.boxFor(ImageLayerConfig::class.java).all
        val list5 = BoxStoreHolder.boxStore.boxFor(WebLayerConfig::class.java).all
        // The layer page is filled only when at least one image layer or web layer is stored.
        val z2 = !(list4.isEmpty() && list5.isEmpty())
        recorderNew.hasLayers = z2
        if (z2) {
            val list6 = ArrayList<Any>()
            list6.addAll(list4)
            list6.addAll(list5)
            // Image and web layers are combined and ordered by LayerOrderKey in descending order.
            list6.sortWith(Comparator.comparingInt(LayerOrderKey()).reversed())
            val size1 = list6.size
            val strings = arrayOfNulls<SpannableString>(size1)
            val indexes = IntArray(list6.size)
            // A result of 0 counts as granted here; either coarse or fine location is enough.
            val coarse = PermissionChecker.check(context, "android.permission.ACCESS_COARSE_LOCATION") == 0
            val fine = PermissionChecker.check(context, "android.permission.ACCESS_FINE_LOCATION") == 0
            val locationGranted = coarse || fine
            for (i14 in 0 until list6.size) {
                val config = list6[i14] as ImageLayerConfig
                val s5 = config.displayName()
                // A layer with an empty or null name keeps a null label.
                if (!s5.isNullOrEmpty()) {
                    if (!locationGranted && SettingsPanel.requiresLocation(config)) {
                        // mark layers that cannot work without the location permission
                        val string = context.getString(2131821187, s5)
                        val string1 = SpannableString(string)
                        // The colored span covers characters from 0 to the name's length.
                        string1.setSpan(ForegroundColorSpan(-65536), 0, s5.length, 34)
                        strings[i14] = string1
                    } else {
                        strings[i14] = SpannableString.valueOf(config.displayName())
                    }
                }
                // The index array maps each switch to its layer; it is filled with the identity,
                // so switch i controls layer i.
                indexes[i14] = i14
                layers[i14] = config
            }
            val layout8 = f01[2] as LinearLayout
            recorderNew.addSpacer(layout8, 8)
            val layout9 = LinearLayout(context)
            layout9.orientation = LinearLayout.VERTICAL
            layout9.layoutParams = LinearLayout.LayoutParams(-1, -2)
            for (i14 in 0 until size1) {
                val layerSwitch = SwitchView(context)
                layerSwitch.text = strings[i14]
                val i15 = indexes[i14]
                // Layers that need location are disabled when the panel reports location as
                // unavailable, even if they are listed.
                if (!recorderNew.locationAvailable) {
                    val config = layers[i15]
                    if (config != null && SettingsPanel.requiresLocation(config)) {
                        layerSwitch.isEnabled = false
                    }
                }
                layerSwitch.setOnCheckedChangeListener(LayerSwitchListener(recorderNew, i15))
                layout9.addView(layerSwitch)
                layerSwitches[i14] = layerSwitch
            }
            layout8.addView(layout9)
        }
        // The pager is refreshed after all pages are filled, and the panel starts collapsed.
        recorderNew.pager.refresh()
        recorderNew.setExpanded(false)
        // Stored only after the build is complete, so render never syncs a half-built panel.
        this.settingsPanel = recorderNew
        binding().settingsButton.visibility = View.VISIBLE
    }

    companion object {
        const val REQUEST_NONE = 0
    }
}
