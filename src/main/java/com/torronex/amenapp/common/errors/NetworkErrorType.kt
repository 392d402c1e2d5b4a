/*
 * Two categories of network failure: a timeout, or anything else.
 */
package com.torronex.amenapp.common.errors

enum class NetworkErrorType {
    TIMEOUT,
    UNKNOWN,
}
