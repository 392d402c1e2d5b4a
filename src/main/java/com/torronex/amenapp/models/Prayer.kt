/*
 * Mutable prayer record whose fields all default to empty strings and which travels through Java
 * serialization.
 */
package com.torronex.amenapp.models

import java.io.Serializable

data class Prayer (
        var id : String = "",
        var titulo : String = "",
        var descripcion : String = "",
        var locale : String = "",
        var estado : String  = "",
        var created : String  = "",
        var prayer_type_id : String = "",
        var mobile_user_id : String = ""
) : Serializable
{
    companion object {
        const val modelName = "Prayer"
        /**
         * Pins the serialization version so stored forms stay readable.
         */
        private const val serialVersionUID : Long = 5591007184591195806L
    }
}
