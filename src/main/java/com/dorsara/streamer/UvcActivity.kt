/*
 * An activity that drives a UVC recorder and forwards the recorder's callbacks to the event
 * dispatcher as typed events. Each UvcState passed to updateState is shown in the views and passed
 * on to the recorder. The recorder is created lazily by the first state update, not at startup.
 * Until then, every call on uvcRecorder is skipped through the safe-call operator. Many listener
 * callbacks are empty or return null or false.
 */
package com.dorsara.streamer

import android.content.Intent
import android.media.AudioDeviceInfo
import android.os.Build
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.AudioDeviceEvent
import app.BaseActivity
import app.ClickListener
import app.DurationEvent
import app.GainEvent
import app.ResetEvent
import app.StopEvent
import app.TimeEvent
import app.UvcState
import camera.CameraInfo
import config.Mode
import info.EntityInfo
import kotlinx.coroutines.launch
import O8.a_2
import settings.GridSettings
import uvc.UvcListener
import uvc.UvcRecorder
import kotlin.math.pow

class UvcActivity : BaseActivity(), UvcListener {
    override fun onAudioSourceChanged(audioSource: Int) {
    }

    override suspend fun updateState(state: UvcState) {
        // First state after start: create the recorder and apply the overlay settings
        if (uvcRecorder == null) {
            // openCamera assigns uvcRecorder, so this block and the overlay setup run only while
            // no recorder exists.
            openCamera()
            val overlay = binding.overlay
            val showGrid = GridSettings.showGrid.read(settingsStore)
            val showFrame = GridSettings.showFrame.read(settingsStore)
            val frames = GridSettings.frames.read(settingsStore)
            val gridType = GridSettings.gridType.read(settingsStore)
            overlay.showGrid = showGrid
            overlay.showFrame = showFrame
            overlay.frames = frames
            overlay.gridType = gridType
            // Asks the overlay to be laid out again so the new grid and frame flags take effect.
            overlay.requestLayout()
        }
        val binding = binding

        val isPreviewing = state.isPreviewing
        val isRecording = state.isRecording

        // Preview and idle views are always set to opposite visibility; INVISIBLE keeps their
        // layout space.
        binding.preview.visibility = if (isPreviewing) View.VISIBLE else View.INVISIBLE
        binding.idle.visibility = if (isPreviewing) View.INVISIBLE else View.VISIBLE

        updateAudioLevel(state.level, state.gain)
        // A null recordingConfig leaves the recorder's current audio config untouched.
        state.recordingConfig?.let {
            uvcRecorder?.setAudioConfig(it, state.audioSource)
        }

        // The device list is only forwarded on API 29 and later; older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            state.audioDevices?.let {
                uvcRecorder?.setAudioDevices(it)
            }
        }

        // Every state update while not recording clears the selected audio device.
        if (!isRecording) {
            uvcRecorder?.setAudioDevice(null)
        }

        binding.audioIndicator.visibility =
            if (isRecording) View.VISIBLE else View.INVISIBLE
        // Once a state arrives with finished false, any open dialog is dismissed and its reference
        // dropped.
        if (state.finished) {
            showAlertDialog()
        } else {
            dialog?.dismiss()
            dialog = null
        }
    }

    override fun onAudioDeviceChanged(info: AudioDeviceInfo?) {
        // If eventDispatcher is null, this and the other posted events are silently dropped.
        eventDispatcher?.post(AudioDeviceEvent(info))
    }

    override fun resetPreview() {
        eventDispatcher?.post(ResetEvent)
    }

    override suspend fun startUvcService() {
        a_2.o()
        super.startUvcService()
        val intent = Intent(applicationContext, UvcService::class.java)
        serviceIntent = intent
        // From API 26, a service started from the foreground app must use startForegroundService,
        // and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        
        val binding = binding
        val idleView = binding.idle
        binding.start.visibility = View.INVISIBLE
        binding.stop.visibility = View.INVISIBLE
        binding.preview.visibility = View.INVISIBLE
        idleView.visibility = View.VISIBLE
        idleView.setOnClickListener(
            ClickListener(
                1,
                this@UvcActivity
            )
        )
    }


    override fun findCameraInfo(cameraId: String?, name: String?): CameraInfo? {
        return null
    }

    override fun hasZoomSupport(): Boolean {
        return false
    }

    override fun onCameraError(message: String?) {
    }

    override fun onCameraReady() {

    }

    override fun onDurationChanged(duration: Long) {
        eventDispatcher?.post(DurationEvent(duration))
    }

    override fun onElapsedTime(time: Long) {
        eventDispatcher?.post(TimeEvent(time))
    }

    /**
     * The event is posted whether or not persist is set; persist only decides whether onGainUpdate
     * runs in lifecycleScope. For example, 6 dB gives about 1.995, 0 gives 1, and -20 gives 0.1.
     */
    override fun onGainChanged(gain: Float, persist: Boolean) {
        if (persist) {
            lifecycleScope.launch { onGainUpdate(gain) }
        }
        // Decibels to a linear gain factor
        eventDispatcher?.post(GainEvent(10.0.pow(gain / 20.0).toFloat()))
    }

    override fun onLevelChanged(index: Int, value: Float) {

    }

    override fun onOptionChanged(option: String, enabled: Boolean) {
    }

    override fun onOptionSet(option: String, value: String) {
    }

    override fun onResumeCleanup() {
    }

    override fun onStreamStopped() {

    }

    override suspend fun resetStatus() {
        isStarted = false
        isStopping = false
    }

    override fun stopStream() {
        eventDispatcher?.post(StopEvent())
    }

    override fun onSurfaceReady() {

    }

    /**
     * This replaces any existing recorder, using the camera map loaded just before.
     */
    suspend fun openCamera() {
        a_2.o()
        val binding = binding
        val cameraMap = loadCameraMap()

        uvcRecorder = UvcRecorder(
            this,
            binding,
            this,
            cameraMap,
            EntityInfo.isDebug(),
            Mode.MAIN,
            false
        )
        // updateState then sets this again from isPreviewing on the same pass.
        binding.preview.visibility = View.VISIBLE
    }

    override fun onCameraChanged(cameraId: String, name: String?) {
    }

    override fun supportsFormat(format: Int): Boolean {
        return false
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
