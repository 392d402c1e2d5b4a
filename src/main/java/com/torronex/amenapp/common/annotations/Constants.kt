/*
 * Shared compile-time constants: the strings "io" and "ui", and SERVER_TIMEOUT.
 */
package com.torronex.amenapp.common.annotations

object Constants {
    const val IO = "io"
    const val UI = "ui"
    const val SERVER_TIMEOUT = 20
}
