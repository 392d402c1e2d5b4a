/*
 * Start and stop events AudioHandler reports for recording and playback.
 */
package com.torronex.amenapp.utils

enum class AudioStatus {
    RecordingStarted, RecordingStopped, PlayStarted, PlayStopped
}
