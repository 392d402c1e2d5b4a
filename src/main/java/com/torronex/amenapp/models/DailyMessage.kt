/*
 * Daily message model that can travel between Android components as a Parcelable. writeToParcel
 * and CREATOR form one wire format: ten strings, then the serialized MobileUser, then the audio
 * string. Each side must follow the same order.
 */
package com.torronex.amenapp.models

import android.os.Parcel
import android.os.Parcelable

class DailyMessage(
        var id: String = "",
        var titulo: String = "",
        var descripcion: String = "",
        var private_message: String = "",
        var latitud: String = "",
        var longitud: String = "",
        var status: String = "",
        var created: String = "",
        var mobile_user_id: String = "",
        var imagen: String = "",
        var muser: MobileUser? = null,
        var audio: String? = null

) : Parcelable {
    companion object {
        const val modelName = "DailyMessage"
        /**
         * Rebuilds a DailyMessage by reading in exactly the order writeToParcel wrote. A field
         * that is moved or added on only one side shifts every later value into the wrong
         * property.
         */
        @JvmField val CREATOR: Parcelable.Creator<DailyMessage> = object : Parcelable.Creator<DailyMessage> {
            // The arguments are positional and follow the constructor order. The tenth string is
            // imagen, muser comes from the serializable slot, and the last read fills audio, which
            // may be null.
            override fun createFromParcel(source: Parcel): DailyMessage = DailyMessage(source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readSerializable() as MobileUser?, source.readString())
            override fun newArray(size: Int): Array<DailyMessage?> = arrayOfNulls(size)
        }
    }

    /**
     * The parcel carries no file descriptors, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(titulo)
        out.writeString(descripcion)
        out.writeString(private_message)
        out.writeString(latitud)
        out.writeString(longitud)
        out.writeString(status)
        out.writeString(created)
        out.writeString(mobile_user_id)
        out.writeString(imagen)
        // muser goes through Java serialization inside the parcel, and null is written and read
        // back as null.
        out.writeSerializable(muser)
        out.writeString(audio)
    }

}
