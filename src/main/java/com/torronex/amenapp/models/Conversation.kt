/*
 * Serializable record of one conversation between two users: text, timestamps, read markers,
 * subject, state, last reply, ids and the two optional MobileUser ends. The companion holds the
 * state codes, the server and display date patterns, and a description length limit used
 * elsewhere.
 */
package com.torronex.amenapp.models

import java.io.Serializable

/**
 * Java serialization also writes sender and receiver whenever they are non-null.
 */
data class Conversation(
        var desc: String = "",
        var fechaCreacion: String = "",
        var fechaModificacion: String = "",
        var lastReadParishioner: String = "",
        var lastReadReligious: String = "",
        var sender_id: String = "",
        var receiver_id: String = "",
        var asunto: String = "",
        var estado: String = "",
        var lastReply: String = "",
        var id: String = "",
        var private_sender: String = "",
        var private_receiver: String = "",
        var sender: MobileUser? = null,
        var receiver: MobileUser? = null
) : Serializable {

    companion object {
        const val PARAM_FROM_SOS = "param_from_sos"
        const val modelName = "Conversation"
        const val STATUS_D = "D"
        const val STATUS_I = "I"
        const val STATUS_S = "S"
        const val STATUS_R = "R"

        const val STATUS_TS = "TS"

        const val STATUS_TR = "TR"
        /**
         * The server pattern uses a 24-hour clock with seconds. The app pattern shows an
         * abbreviated month name and a 12-hour clock with an AM/PM marker.
         */
        const val DATE_TIME_SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss"
        const val DATE_TIME_APP_FORMAT = "MMM dd, yyyy h:mm a"
        const val maxDescLength = 47

    }
}
