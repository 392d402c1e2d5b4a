/*
 * Wraps an InfoReading under the JSON key "Reading", annotated for Gson and Moshi's generated
 * adapter.
 */
package com.torronex.amenapp.models

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReadingV2(
    @SerializedName("Reading")
    val reading: InfoReading
) {
    companion object {
        const val modelName = "Reading"
    }
}
