/*
 * Pair of hooks signalling when an operation starts and when it finishes.
 */
package com.torronex.amenapp.common.interfaces

interface ObservableCallback {
    fun onStart()
    fun onFinish()
}
