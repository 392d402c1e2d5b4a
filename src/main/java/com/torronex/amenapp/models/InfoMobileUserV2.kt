/*
 * Parcelable record of a mobile user's profile, every field a nullable string, so it can be passed
 * between Android components. writeToParcel writes the 25 fields in declaration order, and
 * createFromParcel reads them back by position in that same order. Adding, removing or reordering
 * a property therefore needs both lists changed together, or values land in the wrong fields.
 */
package com.torronex.amenapp.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Property names equal the JSON keys of "MobileUser"; the parcel holds them in declaration order.
 */
data class InfoMobileUserV2(
    val id: String?, val nombre: String?, val apellido: String?, val email: String?, val password: String?,
    val telefono: String?, val fechanacimiento: String?, val foto: String?, val comunidad: String?,
    val consagracion: String?, val mobileuser_profile_id: String?, val latitud: String?, val longitud: String?,
    val locale: String?, val locale2: String?, val status: String?, val created: String?, val gender: String?,
    val tokenpush: String?, val emailnotifications: String?, val epayco_subscription_end: String?,
    val localizadoxusuario: String?, val city_id: String?, val country_id: String?, val city_name: String?
) : Parcelable {

    /**
     * Named CREATOR so the class exposes the static CREATOR field that the platform looks up when
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<InfoMobileUserV2> {
        override fun createFromParcel(p: Parcel): InfoMobileUserV2 = InfoMobileUserV2(
            p.readString(), p.readString(), p.readString(), p.readString(), p.readString(),
            p.readString(), p.readString(), p.readString(), p.readString(),
            p.readString(), p.readString(), p.readString(), p.readString(),
            p.readString(), p.readString(), p.readString(), p.readString(), p.readString(),
            p.readString(), p.readString(), p.readString(),
            p.readString(), p.readString(), p.readString(), p.readString()
        )

        override fun newArray(size: Int): Array<InfoMobileUserV2?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeString accepts null and readString gives it back as null, so absent fields survive
        // the round trip unchanged.
        listOf(id, nombre, apellido, email, password, telefono, fechanacimiento, foto, comunidad, consagracion,
            mobileuser_profile_id, latitud, longitud, locale, locale2, status, created, gender, tokenpush,
            emailnotifications, epayco_subscription_end, localizadoxusuario, city_id, country_id, city_name)
            .forEach { out.writeString(it) }
    }
}
