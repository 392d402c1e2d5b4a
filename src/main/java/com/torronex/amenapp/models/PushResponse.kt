/*
 * Push payload; every field is nullable and defaults to null.
 */
package com.torronex.amenapp.models

data class PushResponse(
    var action: String? = null,
    var model_id: String? = null,
    var message: String? = null,
    var title: String? = null,
    var alert: String? = null
)
