/*
 * Sends profile edits and account deletion through AmenRepository and publishes each call's
 * progress and outcome as ViewState values. Edits report on viewState and deletion reports on
 * viewStateDel, so the two flows never overwrite each other. Each call does its work on the
 * scheduler named io, times out after Constants.SERVER_TIMEOUT seconds, and runs its handlers on
 * the scheduler named ui, where they set LiveData.value directly. A call moves its state from
 * Loading to data or NoData, then to FinishLoading. A received edit response also stores its
 * subscription id in InstanciaDatosModelo.
 */
package com.torronex.amenapp.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torronex.amenapp.api.AmenRepository
import com.torronex.amenapp.common.annotations.Constants
import com.torronex.amenapp.common.interfaces.ApiResponse
import com.torronex.amenapp.common.interfaces.ObservableCallback
import com.torronex.amenapp.common.states.ViewState
import com.torronex.amenapp.models.BaseResponse
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.models.MobileUserV2
import io.reactivex.Scheduler
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named

class ProfileViewModel @Inject constructor(
    private val amenRepository: AmenRepository,
    @Named("ui") private val uiScheduler: Scheduler,
    @Named("io") private val ioScheduler: Scheduler,
) : ViewModel(),
    ApiResponse<BaseResponse<MobileUserV2>, Throwable>,
    ObservableCallback {


    /**
     * Receives the edit flow's Loading, HasSingleData, NoData and FinishLoading values.
     */
    var viewState: MutableLiveData<ViewState> = MutableLiveData()
    var viewStateDel: MutableLiveData<ViewState> = MutableLiveData()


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
    ) {
        // Only exceptions thrown while building or subscribing the chain are caught here, and they
        // are swallowed, so viewState keeps its last value. Errors inside the stream reach
        // onFailure instead.
        try {
            // onStart runs as the subscription callback, so Loading is set before any response
            // arrives. A server that is silent for longer than SERVER_TIMEOUT seconds produces a
            // TimeoutException, which goes to onFailure. onFinish is wired both as the completion
            // handler and through doFinally, which also runs after an error or disposal.
            amenRepository.editMobileUserInfo(
                id,
                nombre,
                apellido,
                genero,
                email,
                password,
                fechanacimiento,
                comunidad,
                consagracion,
                telefono,
                tokenpush,
                locale,
                locale2,
                latitud,
                longitud,
                city_id,
                tipocoordenaas,
                localizadoxusuario,
                emailnotifications,
                foto
            ).subscribeOn(ioScheduler)
                .timeout(Constants.SERVER_TIMEOUT.toLong(), TimeUnit.SECONDS)
                .observeOn(uiScheduler)
                .doFinally { onFinish() }
                .subscribe(
                    { response -> onResponseReceived(response) },
                    { error -> onFailure(error) },
                    { onFinish() },
                    { onStart() }
                )

        } catch (e: Exception) {

        }
    }

    /**
     * Unlike the edit flow, the completion lambda is empty, so FinishLoading here comes only from
     * doFinally.
     */
    fun deleteUserAccount(id:String){
        try {
            amenRepository.deleteUserAccount(id).subscribeOn(ioScheduler)
                .timeout(Constants.SERVER_TIMEOUT.toLong(), TimeUnit.SECONDS)
                .observeOn(uiScheduler)
                .doFinally { onFinishDel() }
                .subscribe(
                    { response -> onResponseReceivedDel(response) },
                    { error -> onFailureDel(error) },
                    {  },
                    { onStartDel() }
                )

        } catch (e: Exception) {

        }
    }
    fun onStartDel(){
        viewStateDel.value = ViewState.Loading
    }
    fun onFinishDel(){
        viewStateDel.value = ViewState.FinishLoading
    }
    fun onResponseReceivedDel(res:BaseResponse<Unit>){
        // Any body received is published as data, with no success check, unlike the edit path.
        viewStateDel.value = ViewState.HasSingleData(res.response,res.response.message)
    }
    fun onFailureDel(error:Throwable){
        // The error is dropped; the view gets NoData with no message.
        viewStateDel.value = ViewState.NoData()
    }

    override fun onResponseReceived(response: BaseResponse<MobileUserV2>) {
        // This runs before the success check, so a subscription id is stored even from a response
        // that reports failure.
        response.response?.let {
            it.subscriptionId?.let {
                InstanciaDatosModelo.setSubscriptionId(null, it.toInt())
            }
        }
        // HasSingleData is set only when success is true and data is present. Otherwise NoData
        // carries the server message, which is null when the body is missing.
        viewState.value =
            if (response.response?.success == true && response.response.data != null)
                ViewState.HasSingleData(response.response.data, response.response.message)
            else
                ViewState.NoData(response.response?.message)
    }

    override fun onFailure(error: Throwable) {
        // The throwable, including a timeout, is dropped and NoData carries no message.
        viewState.value = ViewState.NoData()
    }

    override fun onStart() {
        viewState.value = ViewState.Loading
    }

    override fun onFinish() {
        viewState.value = ViewState.FinishLoading
    }
}
