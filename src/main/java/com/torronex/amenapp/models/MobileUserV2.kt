/*
 * Wraps one InfoMobileUserV2, read from the JSON key "MobileUser", and turns it into the app's
 * MobileUser model. Parceling is delegated entirely to the inner object: writeToParcel forwards to
 * it, and createFromParcel rebuilds it through InfoMobileUserV2.CREATOR. The companion also holds
 * the status codes and profile-id codes.
 */
package com.torronex.amenapp.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MobileUserV2(
    @SerializedName("MobileUser") val mobileUser: InfoMobileUserV2
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<MobileUserV2> {
        override fun createFromParcel(parcel: Parcel): MobileUserV2 {
            return MobileUserV2(
                InfoMobileUserV2.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<MobileUserV2?> {
            return arrayOfNulls(size)
        }
        /**
         * Status and profile codes are compared as strings. PROFILE_ID values match the text
         * stored in mobileuser_profile_id.
         */
        const val statusVerified = "V"
        const val statusActive = "A"
        const val PROFILE_ID_FELIGRES="1"
        const val PROFILE_ID_RELIGIOSO="2"
    }

    /**
     * Builds a new MobileUser and copies the fields one by one. Several fields are renamed on the
     * way: foto becomes imagen, gender becomes genero, tokenpush becomes push_user_id, and
     * epayco_subscription_end becomes epaycoSubscriptionEnd. A field left out here keeps
     * MobileUser's default.
     */
    fun toMobileUser(): MobileUser {
        var user = MobileUser()
        user.id = this.mobileUser.id
        user.nombre = this.mobileUser.nombre
        user.apellido = this.mobileUser.apellido
        user.email = this.mobileUser.email
        user.password = this.mobileUser.password
        user.telefono = this.mobileUser.telefono
        user.fechanacimiento = this.mobileUser.fechanacimiento
        user.imagen = this.mobileUser.foto
        user.comunidad = this.mobileUser.comunidad
        user.consagracion = this.mobileUser.consagracion
        user.mobileuser_profile_id = this.mobileUser.mobileuser_profile_id
        user.latitud = this.mobileUser.latitud
        user.longitud = this.mobileUser.longitud
        user.locale = this.mobileUser.locale
        user.locale2 = this.mobileUser.locale2
        user.status = this.mobileUser.status
        user.created = this.mobileUser.created
        user.genero = this.mobileUser.gender
        user.push_user_id = this.mobileUser.tokenpush
        user.emailnotifications = this.mobileUser.emailnotifications
        user.epaycoSubscriptionEnd = this.mobileUser.epayco_subscription_end
        user.localizadoxusuario = this.mobileUser.localizadoxusuario
        user.city_id = this.mobileUser.city_id
        user.country_id = this.mobileUser.country_id
        user.city_name = this.mobileUser.city_name

        return user

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nothing of the wrapper's own is written, so the parcel carries only the inner user's data.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        this.mobileUser.writeToParcel(out,flags)
    }
}
