/*
 * Retrofit interface for the two user endpoints. Each POSTs a form-encoded body to a path relative
 * to the Retrofit base URL and emits the server reply parsed into BaseResponse.
 */
package com.torronex.amenapp.api

import com.torronex.amenapp.models.BaseResponse
import com.torronex.amenapp.models.MobileUserV2
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AmenService {

    @POST("musers_edit.json")
    @FormUrlEncoded
    fun editUser(
        @Field("id") id: String,
        @Field("nombre") nombre: String?,
        @Field("apellido") apellido: String?,
        @Field("genero") genero: String?,
        @Field("email") email: String?,
        @Field("password") password: String?,
        @Field("fechanacimiento") fechanacimiento: String?,
        @Field("comunidad") comunidad: String?,
        @Field("consagracion") consagracion: String?,
        @Field("telefono") telefono: String?,
        @Field("tokenpush") tokenpush: String?,
        @Field("locale") locale: String?,
        @Field("locale2") locale2: String?,
        @Field("latitud") latitud: String?,
        @Field("longitud") longitud: String?,
        @Field("city_id") city_id: String?,
        @Field("tipocoordenaas") tipocoordenaas: String?,
        @Field("localizadoxusuario") localizadoxusuario: String?,
        @Field("emailnotifications") emailnotifications: String?,
        @Field("foto") foto: String?

    ): Observable<BaseResponse<MobileUserV2>>


    /**
     * The Kotlin parameter id is sent under the key mobile_user_id, not id.
     */
    @POST("musers_deleteaccount.json")
    @FormUrlEncoded
    fun deleteUser(
        @Field("mobile_user_id") id: String
    ): Observable<BaseResponse<Unit>>
}
