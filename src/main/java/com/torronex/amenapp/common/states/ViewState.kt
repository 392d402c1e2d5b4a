/*
 * Closed set of screen states: start and end of loading, no data with an optional message, a list
 * or a single item with a message, and an error carrying a network error type. Loading and
 * FinishLoading are singletons; the other states carry mutable payloads.
 */
package com.torronex.amenapp.common.states

import com.torronex.amenapp.common.errors.NetworkErrorType
import com.torronex.amenapp.common.interfaces.State

sealed class ViewState : State{
    object Loading : ViewState()
    object FinishLoading : ViewState()
    class NoData(var message :String? = null) : ViewState()
    class HasDataList<T>(var dataList : List<T>,var message :String?) : ViewState()
    class HasSingleData<T>(var data : T,var message :String?) : ViewState()
    class Error(var networkErrorType: NetworkErrorType) : ViewState()
}
