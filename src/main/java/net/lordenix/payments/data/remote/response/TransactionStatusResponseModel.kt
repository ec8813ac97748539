/*
 * A transaction's status: its PaymentStatus code and, optionally, the gateway's reason message.
 */
package net.lordenix.payments.data.remote.response

data class TransactionStatusResponseModel(
    val transactionId: String,
    val transactionStatus: Int,
    val transactionResult: TransactionResult
) {
    data class TransactionResult(val reasonMessage: String?)
}
