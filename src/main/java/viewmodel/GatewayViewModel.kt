/*
 * Subclasses wrap each GatewayApi call in request, which runs it through the repository on the IO
 * dispatcher, hands the result to onResult and then emits it.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import network.ApiResult
import network.GatewayApi
import network.PaymentRepository
import retrofit2.Response

/** Runs gateway calls off the main thread, each as a LiveData that emits its one result. */
abstract class GatewayViewModel(protected val repository: PaymentRepository) : ViewModel() {

    /**
     * Parent of every request's coroutine; cancelling only its children stops pending calls and
     * leaves it usable for new ones.
     */
    private val requests = Job()

    /**
     * Sees every result before it is emitted; the default does nothing.
     */
    protected open fun onResult(result: ApiResult<*>) {}

    protected fun <T> request(call: suspend GatewayApi.() -> Response<T>): LiveData<ApiResult<T>> =
        liveData(requests + Dispatchers.IO) {
            val result = repository.call(call)
            // Runs on an IO thread, so overrides must post rather than set LiveData values.
            onResult(result)
            emit(result)
        }

    /** Cancels the calls still running, so a stale answer can't arrive after a newer request. */
    protected fun cancelRequests() = requests.cancelChildren()
}
