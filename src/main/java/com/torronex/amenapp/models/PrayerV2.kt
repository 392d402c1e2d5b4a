/*
 * Wraps an InfoPrayer under the JSON key "Prayer". Parceling is handed entirely to InfoPrayer, so
 * PrayerV2 writes nothing of its own.
 */
package com.torronex.amenapp.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PrayerV2(
    @SerializedName("Prayer")
    val prayer: InfoPrayer
): Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PrayerV2> {
            // Mirrors writeToParcel by letting InfoPrayer read back its own fields.
            override fun createFromParcel(parcel: Parcel) = PrayerV2(InfoPrayer.CREATOR.createFromParcel(parcel))
            override fun newArray(size: Int): Array<PrayerV2?> = arrayOfNulls(size)
        }
    }
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        prayer.writeToParcel(dest, flags)
    }
}
