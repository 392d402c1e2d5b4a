/*
 * Wraps the app's reading and prayer endpoints in callback-style methods that all go through one
 * Retrofit service. Each public method builds a call on the service and enqueues it
 * asynchronously. The result then goes one of two ways: the parsed response body goes to the
 * success callback, or the thrown error goes to the error callback. Create and update share one
 * private method each for readings and for prayers, and that method picks the endpoint by whether
 * an id is null. Paging arguments of zero or less become null before they reach the service.
 */
package com.torronex.amenapp.web

import com.torronex.amenapp.models.BaseResponse
import com.torronex.amenapp.models.PrayerV2
import com.torronex.amenapp.models.ReadingV2
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/*
* this class provides helper methods to use APIs
* */
class ApiClient {

    /**
     * Gson decodes the JSON responses, and the callback executor posts every onResponse and
     * onFailure to the main looper's thread, so the callers' lambdas run on the UI thread.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(WebAccess.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
        .build()


    /**
     * Retrofit builds the ApiService implementation from the interface; this one instance is
     * created per ApiClient and shared by every method below.
     */
    private val service = retrofit.create(ApiService::class.java)

    fun getAllReadings(
        reading_type_id: String,
        date: String,
        mobile_user_id: String?,
        locale: String?,
        page: Int,
        limit: Int,
        successCallback: (BaseResponse<ArrayList<ReadingV2>>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // A page of zero or less is sent as null, so page 0 becomes null while page 3 stays 3;
        // limit is passed unchanged.
        service.getAllReadings(
            reading_type_id, date, mobile_user_id, locale, if (page > 0) page else null, limit
        ).enqueue(object : Callback<BaseResponse<ArrayList<ReadingV2>>> {
            override fun onResponse(
                call: Call<BaseResponse<ArrayList<ReadingV2>>>,
                response: Response<BaseResponse<ArrayList<ReadingV2>>>
            ) {
                // Retrofit returns a null body for non-2xx statuses, so this success callback also
                // runs for HTTP errors and must handle a null envelope.
                successCallback(response.body())
            }

            override fun onFailure(call: Call<BaseResponse<ArrayList<ReadingV2>>>, t: Throwable) {
                // Reached for network failures or a body that cannot be converted, not for HTTP
                // error statuses.
                errorCallback(t)
            }
        })
    }

    fun searchReadings(
        reading_type_id: String,
        criteria: String,
        mobile_user_id: String?,
        locale: String?,
        page: Int,
        limit: Int,
        successCallback: (BaseResponse<ArrayList<ReadingV2>>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // Same paging rule as getAllReadings; the service takes mobile_user_id ahead of criteria,
        // which differs from this method's parameter order.
        service.searchReadings(reading_type_id, mobile_user_id, criteria, locale, if (page > 0) page else null, limit)
            .enqueue(object : Callback<BaseResponse<ArrayList<ReadingV2>>> {
                override fun onResponse(
                    call: Call<BaseResponse<ArrayList<ReadingV2>>>,
                    response: Response<BaseResponse<ArrayList<ReadingV2>>>
                ) {
                    // Null here means a non-2xx reply, as in getAllReadings.
                    successCallback(response.body())
                }

                override fun onFailure(call: Call<BaseResponse<ArrayList<ReadingV2>>>, t: Throwable) {
                    errorCallback(t)
                }
            })
    }

    fun createReading(
        mobile_user_id: String,
        title: String,
        description: String,
        date: String,
        reading_type_id: String,
        locale: String? = null,
        successCallback: (BaseResponse<Unit>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // A null reading id makes createOrUpdateReading pick the create endpoint.
        createOrUpdateReading(
            mobile_user_id,
            null,
            title,
            description,
            date,
            reading_type_id,
            locale,
            successCallback,
            errorCallback
        )
    }

    fun updateReading(
        mobile_user_id: String,
        reading_id: String,
        title: String,
        description: String,
        locale: String? = null,
        successCallback: (BaseResponse<Unit>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // The two empty strings fill date and reading_type_id, which the update branch never
        // sends.
        createOrUpdateReading(
            mobile_user_id,
            reading_id,
            title,
            description,
            "", "", locale,
            successCallback,
            errorCallback
        )
    }

    /**
     * Picks create when reading_id is null, otherwise update. The create call sends date, type and
     * locale. The update call sends only the user id, reading id, title and description, so locale
     * is dropped on update.
     */
    private fun createOrUpdateReading(
        mobile_user_id: String,
        reading_id: String?,
        title: String,
        description: String,
        date: String,
        reading_type_id: String,
        locale: String?,
        successCallback: (BaseResponse<Unit>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        (if (reading_id == null)
            service.createReading(mobile_user_id, date, title, description, reading_type_id, locale)
        else service.updateReading(mobile_user_id, reading_id, title, description))
            .enqueue(object : Callback<BaseResponse<Unit>> {
                override fun onResponse(
                    call: Call<BaseResponse<Unit>>,
                    response: Response<BaseResponse<Unit>>
                ) {
                    // Both create and update receive a Unit envelope, and the body is null on
                    // non-2xx replies.
                    successCallback(response.body())
                }

                override fun onFailure(call: Call<BaseResponse<Unit>>, t: Throwable) {
                    // Network or conversion failures from either the create or the update call end
                    // up here.
                    errorCallback(t)
                }
            })
    }

    /**
     * The reading in the body is parsed into a ReadingV2. The success callback receives the
     * envelope, or null.
     */
    fun getReading(
        mobile_user_id: String,
        reading_id: String,
        locale: String? = null,
        successCallback: (BaseResponse<ReadingV2>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        service.getReading(mobile_user_id, reading_id, locale)
            .enqueue(object : Callback<BaseResponse<ReadingV2>> {
                override fun onResponse(
                    call: Call<BaseResponse<ReadingV2>>,
                    response: Response<BaseResponse<ReadingV2>>
                ) {
                    // As with the other calls, a non-2xx reply delivers null rather than an
                    // envelope.
                    successCallback(response.body())
                }

                override fun onFailure(call: Call<BaseResponse<ReadingV2>>, t: Throwable) {
                    errorCallback(t)
                }
            })
    }

    fun deleteReading(
        mobile_user_id: String,
        reading_id: String,
        locale: String? = null,
        successCallback: (BaseResponse<Unit>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // The envelope carries no data, so a non-null body only tells the caller that the reply
        // had a 2xx status.
        service.deleteReading(mobile_user_id, reading_id, locale)
            .enqueue(object : Callback<BaseResponse<Unit>> {
                override fun onResponse(
                    call: Call<BaseResponse<Unit>>,
                    response: Response<BaseResponse<Unit>>
                ) {
                    successCallback(response.body())
                }

                override fun onFailure(call: Call<BaseResponse<Unit>>, t: Throwable) {
                    errorCallback(t)
                }
            })
    }

    fun searchPrayers(
        mobile_user_id: String,
        criteria: String,
        locale: String? = null,
        page: Int,
        limit: Int,
        successCallback: (BaseResponse<ArrayList<PrayerV2>>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // Unlike the reading searches, limit is also nulled when zero or less, so page 1 with
        // limit 0 sends 1 and null.
        service.searchPrayers(
            mobile_user_id,
            criteria,
            locale,
            if (page > 0) page else null,
            if (limit > 0) limit else null
        ).enqueue(object : Callback<BaseResponse<ArrayList<PrayerV2>>> {
            override fun onResponse(
                call: Call<BaseResponse<ArrayList<PrayerV2>>>,
                response: Response<BaseResponse<ArrayList<PrayerV2>>>
            ) {
                // Null for non-2xx replies, otherwise the envelope holding the list of prayers.
                successCallback(response.body())
            }

            override fun onFailure(call: Call<BaseResponse<ArrayList<PrayerV2>>>, t: Throwable) {
                errorCallback(t)
            }
        })
    }

    fun deletePrayer(
        mobile_user_id: String,
        prayer_id: String,
        locale: String? = null,
        successCallback: (BaseResponse<Unit>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // Same pattern as deleteReading, with a Unit envelope that carries no data.
        service.deletePrayer(mobile_user_id, prayer_id, locale)
            .enqueue(object : Callback<BaseResponse<Unit>> {
                override fun onResponse(
                    call: Call<BaseResponse<Unit>>,
                    response: Response<BaseResponse<Unit>>
                ) {
                    successCallback(response.body())
                }

                override fun onFailure(call: Call<BaseResponse<Unit>>, t: Throwable) {
                    errorCallback(t)
                }
            })
    }

    fun createPrayer(
        mobile_user_id: String,
        title: String,
        description: String,
        prayer_type_id: String,
        locale: String? = null,
        successCallback: (BaseResponse<Unit>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // A null prayer id makes createOrUpdatePrayer pick the create endpoint.
        createOrUpdatePrayer(
            mobile_user_id,
            null,
            title,
            description,
            prayer_type_id,
            locale,
            successCallback,
            errorCallback
        )
    }

    fun updatePrayer(
        mobile_user_id: String,
        prayer_id: String,
        title: String,
        description: String,
        locale: String? = null,
        successCallback: (BaseResponse<Unit>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // The null type id is harmless here because the update branch does not send it.
        createOrUpdatePrayer(
            mobile_user_id,
            prayer_id,
            title,
            description,
            null,
            locale,
            successCallback,
            errorCallback
        )
    }

    /**
     * Creates when prayer_id is null, otherwise updates; unlike the reading update, the prayer
     * update does pass locale. The empty-string fallback for the type only applies to a null type,
     * and createPrayer never passes one because its parameter is non-null.
     */
    private fun createOrUpdatePrayer(
        mobile_user_id: String,
        prayer_id: String?,
        title: String,
        description: String,
        prayer_type_id: String?,
        locale: String?,
        successCallback: (BaseResponse<Unit>?) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        (if (prayer_id == null)
            service.createPrayer(mobile_user_id, title, description, prayer_type_id ?: "", locale)
        else service.updatePrayer(mobile_user_id, prayer_id, title, description, locale))
            .enqueue(object : Callback<BaseResponse<Unit>> {
                override fun onResponse(
                    call: Call<BaseResponse<Unit>>,
                    response: Response<BaseResponse<Unit>>
                ) {
                    // The success callback gets the Unit envelope, or null on a non-2xx reply.
                    successCallback(response.body())
                }

                override fun onFailure(call: Call<BaseResponse<Unit>>, t: Throwable) {
                    // Failures from either branch arrive here on the main thread through the
                    // executor set up in the retrofit field.
                    errorCallback(t)
                }
            })
    }
}
