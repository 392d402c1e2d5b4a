/*
 * Holds one prayer record read from JSON and lets it travel between Android components as a
 * Parcelable. Some fields use Moshi @Json names and others Gson @SerializedName names.
 * writeToParcel writes the seven strings in constructor order, and CREATOR reads them back in that
 * same order, so the two lists must change together.
 */
package com.torronex.amenapp.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class InfoPrayer(
    @Json(name = "id") val id: String,
    @Json(name = "titulo") val titulo: String,
    @SerializedName("descripcion") val descripcion: String?,
    @SerializedName("prayer_type_id") val prayerTypeId: String,
    @SerializedName("mobile_user_id") val mobileUserId: String?,
    @Json(name = "locale") val locale: String,
    @Json(name = "created") val created: String) : Parcelable {

    /**
     * Android finds the Parcelable factory through this companion named CREATOR. Each readString
     * call consumes the next string written by writeToParcel.
     */
    companion object CREATOR : Parcelable.Creator<InfoPrayer> {
        override fun createFromParcel(parcel: Parcel): InfoPrayer {
            return InfoPrayer(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<InfoPrayer?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nullable fields such as descripcion and mobileUserId are written as-is. Their position in
     * the sequence is what keeps later fields aligned when read back.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(titulo)
        out.writeString(descripcion)
        out.writeString(prayerTypeId)
        out.writeString(mobileUserId)
        out.writeString(locale)
        out.writeString(created)
    }
}
