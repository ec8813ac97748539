/*
 * Lets fragments reach their host activity to read the merchant's request, toggle the progress
 * view and end the payment with a receipt or an error.
 */
package net.lordenix.payments.domain.interfaces

import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel

/** What the SDK's host activity offers its fragments. */
interface ActivityController {
    /**
     * In PaymentActivity, this is the request read from the launching intent in onCreate.
     */
    fun getPaymentRequest(): PaymentRequestModel

    fun showProgress()

    fun hideProgress()

    /** Ends the payment with a receipt, handed back to the merchant app. */
    fun finishWithReceipt(receipt: PaymentReceiptResponseModel)

    /** Ends the payment with an error code and message, handed back to the merchant app. */
    fun finishWithError(code: String, message: String)
}
