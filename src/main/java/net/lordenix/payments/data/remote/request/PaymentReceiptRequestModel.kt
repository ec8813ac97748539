/*
 * Groups a numeric request type, a token and a transaction id in one immutable value.
 */
package net.lordenix.payments.data.remote.request

data class PaymentReceiptRequestModel(val requestType: Int, val token: String, val transactionId: String)
