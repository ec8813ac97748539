package net.lordenix.payments.data.remote.response

/** [responseMessage] is the redirect page's URL when [isRedirect]. */
data class PaymentResponseModel(val paymentId: String, val isRedirect: Boolean, val responseMessage: String)
