/*
 * Carries the merchant's credentials, the amount, order and customer contact, with defaults of
 * Sale, UAT and showing the receipt. Being Serializable, CustomField included, lets it be put in
 * an Intent or Bundle. encryptedTenderInfo starts empty, and the flows set it only on copies.
 */
package net.lordenix.payments.data.remote.request

import java.io.Serializable
import net.lordenix.payments.domain.enums.RequestType
import quarofen.PaymentConfig

/**
 * The merchant's payment request. The flows hand on a copy carrying the tender info, which the
 * processing screen encrypts before it is posted.
 */
data class PaymentRequestModel(
    val merchantID: String,
    val secretKey: String,
    val accessKey: String,
    val amount: Double,
    val orderId: String,
    val email: String,
    val phone: String,
    val requestType: RequestType = RequestType.Sale,
    val environment: String = PaymentConfig.ENV_UAT,
    val showReceipt: Boolean = true,
    var encryptedTenderInfo: String = "",
    var customFields: List<CustomField>? = null
) : Serializable {
    data class CustomField(val name: String, val value: String) : Serializable
}
