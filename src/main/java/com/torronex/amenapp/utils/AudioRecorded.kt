/*
 * Receives recorder status changes and the path of each finished recording.
 */
package com.torronex.amenapp.utils

interface AudioRecorded {
    fun onAudioStatusChanged(status: AudioStatus)
    fun onAudioRecorded(fileName: String)
}
