/*
 * Gives the processing screen its gateway calls. The three config getters return the repository
 * properties of the same name. clear() forwards to the inherited cancelRequests. Each fetch or
 * status call wraps the same-named call in the inherited request helper and passes its URL and
 * request model through unchanged.
 */
package viewmodel

import net.lordenix.payments.data.remote.request.PaymentReceiptRequestModel
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.request.UpdateUpiStatusRequestModel
import network.PaymentRepository

/** The processing screen's calls, over the session that the home screen saved. */
class PaymentViewModel(repository: PaymentRepository) : GatewayViewModel(repository) {

    fun merchantSettings() = repository.merchantSettings

    fun sdkConfig() = repository.sdkConfig

    fun paymentConfig() = repository.paymentConfig

    fun clear() = cancelRequests()

    fun fetchPayment(url: String, request: PaymentRequestModel) = request { fetchPayment(url, request) }

    fun fetchReceipt(url: String, request: PaymentReceiptRequestModel) = request { fetchReceipt(url, request) }

    fun getTransactionStatus(url: String) = request { getTransactionStatus(url) }

    fun fetchUpiStatus(url: String, request: UpdateUpiStatusRequestModel) = request { fetchUpiStatus(url, request) }
}
