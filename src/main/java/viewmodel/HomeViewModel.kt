/*
 * Home screen loads, each returning its own LiveData, plus shared LiveData that onResult fills
 * from every result so the screen can watch state and errors in one place.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import net.lordenix.payments.data.remote.request.CustomerADRequestModel
import net.lordenix.payments.data.remote.request.SettingRequestModel
import net.lordenix.payments.data.remote.response.ErrorModel
import network.ApiResult
import network.PaymentRepository

/** The home screen's loads, with the state and errors of the last one. */
class HomeViewModel(repository: PaymentRepository) : GatewayViewModel(repository) {

    val viewModelMessage = MutableLiveData<String?>()
    /**
     * reset sets it to true, and any result sets it back to false.
     */
    val viewModelState = MutableLiveData<Boolean?>()
    val networkException = MutableLiveData<Throwable?>()
    val apiError = MutableLiveData<ErrorModel?>()

    override fun onResult(result: ApiResult<*>) {
        // Posted because onResult runs on an IO thread; a success also turns the state false.
        viewModelState.postValue(false)
        when (result) {
            is ApiResult.ApiError -> {
                apiError.postValue(result.errorModel)
                // An ApiError also puts its message into viewModelMessage, which may be null.
                viewModelMessage.postValue(result.errorModel.message)
            }
            is ApiResult.NetworkError -> networkException.postValue(result.exception)
            is ApiResult.Success -> {}
        }
    }

    /**
     * Uses setValue, so it must be called on the main thread; it cancels pending calls before
     * clearing the shared values and does not start a load itself.
     */
    fun reset() {
        cancelRequests()
        viewModelMessage.value = null
        networkException.value = null
        apiError.value = null
        viewModelState.value = true
    }

    /**
     * Like the loads below, the call starts only once the returned LiveData is observed.
     */
    fun getSdkEndPoints(secretKey: String, accessKey: String) = request { getSdkEndPoints(secretKey, accessKey) }

    fun getMerchantSettings(url: String, request: SettingRequestModel) = request { getMerchantSettings(url, request) }

    fun getSubProcessMethods(path: String) = request { getSubProcessMethods(path) }

    fun getCustomerAccounts(path: String, request: CustomerADRequestModel) = request { getCustomerAccounts(path, request) }
}
