/*
 * Loads one page of readings through ApiClient's callback API and exposes the outcome as ViewState
 * on viewState. getAllReadings sets Loading before the request. Each callback sets FinishLoading
 * first and then data or NoData, so the value an observer is left holding is the outcome.
 */
package com.torronex.amenapp.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torronex.amenapp.common.interfaces.ApiResponse
import com.torronex.amenapp.common.interfaces.ObservableCallback
import com.torronex.amenapp.common.states.ViewState
import com.torronex.amenapp.models.BaseResponse
import com.torronex.amenapp.models.ReadingV2
import com.torronex.amenapp.web.ApiClient
import javax.inject.Inject

class ReadingsViewModel @Inject constructor():ViewModel(),
    ApiResponse<BaseResponse<ArrayList<ReadingV2>>?, Throwable>,
    ObservableCallback {
    val viewState: MutableLiveData<ViewState>  = MutableLiveData()

    fun getAllReadings(
        readingType: String,
        date: String,
        muserId: String,
        locale: String?,
        page:Int,
        limit:Int
    ){
        // Loading is set with setValue, so this method must be called on the main thread.
        onStart()
        // A new ApiClient is made for each call; page and limit are passed through unchanged.
        ApiClient().getAllReadings(
            reading_type_id = readingType,
            date = date,
            mobile_user_id = muserId,
            locale = locale,
            page = page,
            limit = limit,
            { response ->
                run{
                    onFinish()
                    onResponseReceived(response)
                }
            },
            {
                onFinish()
                onFailure(it)
            }
        )
    }

    override fun onResponseReceived(response: BaseResponse<ArrayList<ReadingV2>>?) {
       viewState.value =
             if(response != null && response.response != null && response.response.success && response.response.data != null)
                 ViewState.HasDataList(response.response.data,response.response.message)
              else
                 ViewState.NoData(response?.response?.message)
    }

    override fun onFailure(error: Throwable) {
       // The error is discarded; observers get NoData with no message.
       viewState.value = ViewState.NoData()
    }

    override fun onStart() {
        viewState.value = ViewState.Loading
    }

    override fun onFinish() {
        viewState.value = ViewState.FinishLoading
    }

}
