/*
 * Holds lastMonth, -1 unless set, and gives Serializacion the name DigitalApostleTrack.bin.
 */
package com.torronex.amenapp.models

data class DigitalApostleTrack (val lastMonth: Int = -1): Serializacion("DigitalApostleTrack.bin")
