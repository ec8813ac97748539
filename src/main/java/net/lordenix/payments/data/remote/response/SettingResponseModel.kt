/*
 * The merchant's settings (identity, key, token, currency symbol and decimal places for
 * formatAmount) plus the payment form's configurations.
 */
package net.lordenix.payments.data.remote.response

import net.lordenix.payments.data.model.CustomerProfileItemModel

data class SettingResponseModel(
    val merchant: Merchant,
    val paymentFormConfiguration: List<PaymentFormConfiguration>
) {
    /** [key] is the merchant's AES key in Base64; [token] authorises receipt requests. */
    data class Merchant(
        val merchantId: String,
        val name: String,
        val key: String,
        val token: String,
        val currencySymbol: String,
        val decimalPlaces: Int
    )

    /**
     * customerProfiles is nullable; PaymentHelper.customerProfiles passes it on unchanged.
     */
    data class PaymentFormConfiguration(val customerProfiles: List<CustomerProfileItemModel>?)
}
