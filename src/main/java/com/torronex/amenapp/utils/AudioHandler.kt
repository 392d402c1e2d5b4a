/*
 * Records microphone audio to one file in the external cache, plays that file back, and reports
 * each start and stop to an AudioRecorded listener. The constructor checks the record permission
 * and starts recording at once if it is granted. Otherwise the host passes the permission result
 * to onRequestPermissionsResult, which starts recording only when every grant succeeded. onRecord
 * and onPlay switch the recorder and player, which live in nullable fields so that stop and
 * release act only on live objects. release frees both and should be called when the owner is
 * done.
 */
package com.torronex.amenapp.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import com.torronex.amenapp.ActividadBaseTabsAmen
import java.io.IOException

class AudioHandler(
    val listener: AudioRecorded,
    val activity: Activity,
    val context: Context
) {
    /**
     * The path is built once per instance from the cache directory and Commons.getTodayTxt(), so
     * playback reads the same file that every recording on this instance writes.
     */
    private val fileName = StringBuilder()
        .append(context.externalCacheDir?.absolutePath)
        .append('/')
        .append(Commons.getTodayTxt())
        .append(".wav").toString()

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Set by the constructor's check and by the permission callback; onRecord touches the recorder
     * only while it is true.
     */
    private var permissionToRecordAccepted: Boolean = false

    init {

        permissionToRecordAccepted = Utils.validateAudioRecordPermissions(activity)

        if (permissionToRecordAccepted)
            startRecording()
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the record-audio request code is handled. Empty permission or grant arrays, which
        // Android sends when the request is interrupted, leave the flag as it was.
        if (requestCode == ActividadBaseTabsAmen.PERMISSION_RECORD_AUDIO_CODE && permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            permissionToRecordAccepted = true
            // One denied grant is enough to clear the flag, e.g. grants [GRANTED, DENIED] give
            // false.
            for (g in grantResults)
                if (g != PackageManager.PERMISSION_GRANTED)
                    permissionToRecordAccepted = false
            if (permissionToRecordAccepted)
                startRecording()
        }
    }

    /**
     * Without permission, both start and stop fall back to the permission check and leave the
     * recorder alone.
     */
    fun onRecord(start: Boolean) = if (permissionToRecordAccepted) {
        if (start) startRecording() else stopRecording()
    } else Utils.validateAudioRecordPermissions(activity)

    /**
     * Playback has no permission gate; it plays whatever is at fileName.
     */
    fun onPlay(start: Boolean) = if (start) startPlaying() else stopPlaying()

    private fun startPlaying() {
        // The player is stored even if the data source or prepare fails, so stopPlaying can still
        // release it; PlayStarted is reported either way. A player from an earlier start is
        // released first.
        this.player?.release()
        val player = MediaPlayer()
        try {
            player.setDataSource(fileName)
            player.prepare()
            player.start()
        } catch (e: IOException) {
        }
        this.player = player

        listener.onAudioStatusChanged(AudioStatus.PlayStarted)
    }

    private fun stopPlaying() {
        player?.release()
        player = null

        listener.onAudioStatusChanged(AudioStatus.PlayStopped)
    }

    private fun startRecording() {
        // A recording already running goes on; a second recorder would leave it unreleased.
        if (this.recorder != null) return
        // This MediaRecorder constructor needs API level 31 or later.
        val recorder = MediaRecorder(context)
        // MediaRecorder requires the source before the output format, and the format before the
        // encoder and output file, so these calls keep that order.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setOutputFile(fileName)

        try {
            recorder.prepare()
        } catch (e: IOException) {
            // A recorder that cannot prepare, e.g. on an unwritable path, is released and not
            // started.
            recorder.release()
            return
        }

        // Reached only after prepare succeeded.
        recorder.start()

        listener.onAudioStatusChanged(AudioStatus.RecordingStarted)

        this.recorder = recorder
    }

    private fun stopRecording() {
        // The listener callbacks below run whether or not a recorder existed.
        recorder?.stop()
        recorder?.release()
        recorder = null

        listener.onAudioStatusChanged(AudioStatus.RecordingStopped)

        listener.onAudioRecorded(fileName)
    }

    /**
     * Unlike the stop methods, this sends no listener callbacks; it is meant for teardown.
     */
    fun release() {
        recorder?.stop()
        recorder?.release()
        recorder = null

        player?.release()
        player = null
    }

}
