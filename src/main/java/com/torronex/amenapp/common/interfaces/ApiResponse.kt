/*
 * Callback contract delivering either a response of type T or an error of type E.
 */
package com.torronex.amenapp.common.interfaces

interface ApiResponse<T,E> {

    fun onResponseReceived(response :T)
    fun onFailure(error: E)
}
