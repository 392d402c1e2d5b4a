/*
 * Holds one reading record, keyed by date, type and liturgical cycle, and makes it Parcelable.
 * Fields are var, so the record can be changed after it is built. The Moshi and Gson annotations
 * give the JSON names. The eight strings are written and read in the same constructor order, so
 * adding or reordering a field means editing the constructor, createFromParcel and writeToParcel
 * together.
 */
package com.torronex.amenapp.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class InfoReading(
     @Json(name = "id") var id: String,
     @Json(name = "titulo") var titulo: String?,
     @SerializedName("descripcion") var descripcion: String?,
     @SerializedName("liturgical_cycle_id") var liturgical_cycle_id: String?,
     @Json(name = "fecha") var fecha: String,
     @SerializedName("reading_type_id") var readingTypeId: String,
     @SerializedName("mobile_user_id") var mobileUserId: String?,
     @Json(name = "created") var created: String) : Parcelable {

    /**
     * The no-argument constructor sets all eight fields to an empty string, so a blank instance
     * can be built and then filled field by field.
     */
    constructor() : this("","","","","","","","")

    companion object CREATOR : Parcelable.Creator<InfoReading> {
        override fun createFromParcel(parcel: Parcel): InfoReading {
            return InfoReading(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
                )
        }

        override fun newArray(size: Int): Array<InfoReading?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the argument order in createFromParcel, or the values arrive in
     * the wrong fields. For example, swapping fecha and readingTypeId would put the date into the
     * type.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(titulo)
        out.writeString(descripcion)
        out.writeString(liturgical_cycle_id)
        out.writeString(fecha)
        out.writeString(readingTypeId)
        out.writeString(mobileUserId)
        out.writeString(created)
    }
}
