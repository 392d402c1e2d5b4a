/*
 * Thin singleton wrapper injected with AmenService. Each method forwards its arguments unchanged
 * to the matching Retrofit call and returns that Observable, so nothing is sent until a caller
 * subscribes.
 */
package com.torronex.amenapp.api

import com.torronex.amenapp.models.BaseResponse
import com.torronex.amenapp.models.MobileUserV2
import io.reactivex.Observable
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AmenRepository @Inject constructor(private val amenService: AmenService) {

    /**
     * Arguments pass through in the order editUser declares them; every one after id is a plain
     * String?, so swapping two here would still compile.
     */
    fun editMobileUserInfo(
        id: String,
        nombre: String?,
        apellido: String?,
        genero: String?,
        email: String?,
        password: String?,
        fechanacimiento: String?,
        comunidad: String?,
        consagracion: String?,
        telefono: String?,
        tokenpush: String?,
        locale: String?,
        locale2: String?,
        latitud: String?,
        longitud: String?,
        city_id: String?,
        tipocoordenaas: String?,
        localizadoxusuario: String?,
        emailnotifications: String?,
        foto: String?
    ): Observable<BaseResponse<MobileUserV2>> {

        return amenService.editUser(
            id, nombre, apellido, genero, email, password, fechanacimiento, comunidad,
            consagracion, telefono, tokenpush, locale, locale2, latitud, longitud, city_id, tipocoordenaas,
            localizadoxusuario, emailnotifications, foto
        )
    }

    /**
     * The id is sent as the mobile_user_id form field; the response carries no data payload.
     */
    fun deleteUserAccount(id: String): Observable<BaseResponse<Unit>> {

        return amenService.deleteUser(id)
    }
}
