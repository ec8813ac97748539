/*
 * Body of the merchant settings POST, naming the request type and merchant.
 */
package net.lordenix.payments.data.remote.request

data class SettingRequestModel(val requestType: String, val merchantId: String)
