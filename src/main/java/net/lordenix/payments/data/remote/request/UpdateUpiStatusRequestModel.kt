/*
 * Body of the UPI status POST, naming the merchant and payment to check.
 */
package net.lordenix.payments.data.remote.request

data class UpdateUpiStatusRequestModel(val merchantId: String, val paymentId: String)
