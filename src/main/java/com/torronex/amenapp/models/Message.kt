/*
 * Reply record with an optional MobileUser; every field has a default, so Message() builds an
 * empty instance.
 */
package com.torronex.amenapp.models

import java.io.Serializable

data class Message(
    var id: String = "",
    var reply: String = "",
    var created: String="",
    var muser: MobileUser? = null
):Serializable {

    companion object{
        const val modelName="Message"
    }
}
