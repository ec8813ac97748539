/*
 * Each call ends in one of three cases: a body, the gateway's error model, or an exception thrown
 * while calling.
 */
package network

import net.lordenix.payments.data.remote.response.ErrorModel

/** The outcome of one gateway call. */
sealed class ApiResult<out T> {
    /** [data] is null only when a 2xx answer has no body. */
    data class Success<T>(val data: T) : ApiResult<T>()
    data class ApiError(val errorModel: ErrorModel) : ApiResult<Nothing>()
    /**
     * Holds the IOException or RuntimeException that PaymentRepository.call caught.
     */
    data class NetworkError(val exception: Throwable) : ApiResult<Nothing>()
}
