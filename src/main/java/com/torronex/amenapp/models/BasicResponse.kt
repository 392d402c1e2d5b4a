/*
 * Typed result body holding a success flag, an optional message, an optional subscription id and a
 * generic data payload, keyed by the JSON names declared below.
 */
package com.torronex.amenapp.models

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BasicResponse<T>(
    @Json(name = successName) val success: Boolean,
    @Json(name = messageName) val message: String?,
    @Json(name = subscriptionIdName) @SerializedName(subscriptionIdName) val subscriptionId: Int?,
    @Json(name = dataName) val data: T
)

const val successName = "success"
const val messageName = "message"
const val subscriptionIdName = "subscriptionid"
const val dataName = "data"
