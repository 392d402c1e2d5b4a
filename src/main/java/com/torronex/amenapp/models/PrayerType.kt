/*
 * Carries a prayer type's id and title between Android components as a Parcelable. writeToParcel
 * and CREATOR must handle the two strings in the same order.
 */
package com.torronex.amenapp.models

import android.os.Parcel
import android.os.Parcelable

class PrayerType(
        var id : String = "",
        var titulo : String = ""
) : Parcelable {
    companion object {
        const val modelName = "PrayerType"
        private const val serialVersionUID : Long = 4480007184591194795L

        @JvmField
        val CREATOR = object : Parcelable.Creator<PrayerType> {
            override fun createFromParcel(parcel: Parcel) =
                    PrayerType(parcel.readString()!!, parcel.readString()!!)

            override fun newArray(size: Int): Array<PrayerType?> = arrayOfNulls(size)
        }
    }

    override fun describeContents():Int { return  0 }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(titulo)
    }
}
