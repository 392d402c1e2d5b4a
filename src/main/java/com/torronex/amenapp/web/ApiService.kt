/*
 * Declares the form-encoded POST endpoints for creating, reading, editing, deleting and searching
 * prayers and readings. Retrofit builds the implementation, and each method returns an unexecuted
 * Call that the caller must execute or enqueue. Every reply is parsed into a BaseResponse whose
 * data type is either a list, a single ReadingV2, or Unit when no payload is read. Retrofit leaves
 * any null @Field argument out of the form body.
 */
package com.torronex.amenapp.web

import com.torronex.amenapp.models.BaseResponse
import com.torronex.amenapp.models.PrayerV2
import com.torronex.amenapp.models.ReadingV2
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Relative paths such as "prayers_search.json" resolve against the base URL of the Retrofit
 * instance that creates this interface.
 */
interface ApiService {

    /**
     * Passing null for page or limit leaves that field out of the request instead of sending an
     * empty value.
     */
    @FormUrlEncoded
    @POST("prayers_search.json")
    fun searchPrayers(
        @Field("mobile_user_id") mobile_user_id: String,
        @Field("criteria") criteria: String,
        @Field("locale") locale: String?,
        @Field("page") page: Int?,
        @Field("limit") limit: Int?
    ): Call<BaseResponse<ArrayList<PrayerV2>>>

    /**
     * The Unit data type means only the response wrapper is read.
     */
    @FormUrlEncoded
    @POST("prayers_delete.json")
    fun deletePrayer(
        @Field("mobile_user_id") mobile_user_id: String,
        @Field("prayer_id") prayer_id: String,
        @Field("locale") locale: String?
    ): Call<BaseResponse<Unit>>

    /**
     * The prayer is chosen by prayer_id, and both titulo and descripcion are required, so every
     * edit sends both texts.
     */
    @FormUrlEncoded
    @POST("prayers_edit.json")
    fun updatePrayer(
        @Field("mobile_user_id") mobile_user_id: String,
        @Field("prayer_id") prayer_id: String,
        @Field("titulo") titulo: String,
        @Field("descripcion") descripcion: String,
        @Field("locale") locale: String?
    ): Call<BaseResponse<Unit>>

    /**
     * No prayer_id is sent, but prayer_type_id is required.
     */
    @FormUrlEncoded
    @POST("prayers_add.json")
    fun createPrayer(
        @Field("mobile_user_id") mobile_user_id: String,
        @Field("titulo") titulo: String,
        @Field("descripcion") descripcion: String,
        @Field("prayer_type_id") prayer_type_id: String,
        @Field("locale") locale: String?
    ): Call<BaseResponse<Unit>>

    /**
     * Every parameter is nullable, so a call with all nulls sends an empty form. The date is
     * passed as a plain String, and no format is checked here.
     */
    @FormUrlEncoded
    @POST("readings_list.json")
    fun getAllReadings(
        @Field("reading_type_id") reading_type_id: String?,
        @Field("date") date: String?,
        @Field("mobile_user_id") mobile_user_id: String?,
        @Field("locale") locale: String?,
        @Field("page") page: Int?,
        @Field("limit") limit: Int?
    ): Call<BaseResponse<ArrayList<ReadingV2>>>

    /**
     * The reading in the response's data is mapped to a ReadingV2.
     */
    @FormUrlEncoded
    @POST("readings_view.json")
    fun getReading(
        @Field("mobile_user_id") mobile_user_id: String,
        @Field("reading_id") reading_id: String,
        @Field("locale") locale: String?
    ): Call<BaseResponse<ReadingV2>>

    @FormUrlEncoded
    @POST("readings_add.json")
    fun createReading(
        @Field("mobile_user_id") mobile_user_id: String,
        @Field("date") date: String,
        @Field("titulo") titulo: String,
        @Field("descripcion") descripcion: String,
        @Field("reading_type_id") reading_type_id: String,
        @Field("locale") locale: String?
    ): Call<BaseResponse<Unit>>

    @FormUrlEncoded
    @POST("readings_delete.json")
    fun deleteReading(
        @Field("mobile_user_id") mobile_user_id: String,
        @Field("reading_id") reading_id: String,
        @Field("locale") locale: String?
    ): Call<BaseResponse<Unit>>

    /**
     * Unlike the other edit, add and delete calls, this one sends no locale field.
     */
    @FormUrlEncoded
    @POST("readings_edit.json")
    fun updateReading(
        @Field("mobile_user_id") mobile_user_id: String,
        @Field("reading_id") reading_id: String,
        @Field("titulo") titulo: String,
        @Field("descripcion") descripcion: String
    ): Call<BaseResponse<Unit>>


    /**
     * Only criteria is required here, while mobile_user_id is optional, unlike in searchPrayers.
     */
    @FormUrlEncoded
    @POST("readings_search.json")
    fun searchReadings(
        @Field("reading_type_id") reading_type_id: String?,
        @Field("mobile_user_id") mobile_user_id: String?,
        @Field("criteria") criteria: String,
        @Field("locale") locale: String?,
        @Field("page") page: Int?,
        @Field("limit") limit: Int?,
    ): Call<BaseResponse<ArrayList<ReadingV2>>>
}
