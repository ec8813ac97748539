/*
 * Receipt of a finished payment; Serializable so it can travel in intent extras and navigation
 * bundles.
 */
package net.lordenix.payments.data.remote.response

import java.io.Serializable

data class PaymentReceiptResponseModel(
    val transactionId: String,
    val transactionStatus: Int,
    val reasonMessage: String?,
    val receiptNumber: String,
    val orderId: String,
    val processMethod: String,
    val dateTime: String,
    val tenderInfo: TenderInfo?
) : Serializable {
    /**
     * Serializable too, since the receipt serialises it along with itself.
     */
    data class TenderInfo(val captureAmount: Double, val maskedAccount: String) : Serializable
}
