/*
 * Wraps the JSON envelope whose top-level "response" object holds the typed BasicResponse.
 */
package com.torronex.amenapp.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BaseResponse<T>(
    @Json(name = "response") val response: BasicResponse<T>
)
