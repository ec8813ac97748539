/*
 * The SDK configuration the gateway returns: supported OS and SDK versions, the URLs of later
 * calls, optional features and theme colours.
 */
package net.lordenix.payments.data.remote.response

import android.graphics.Color

data class SdkEndPointsResponseModel(
    val sdkVersion: SdkVersion,
    val urls: Urls,
    val customerProfileEnabled: Boolean = false,
    val customFieldsEnabled: Boolean = false,
    val customFields: Map<String, String>? = null,
    val themeColors: ThemeColors? = null
) {
    /**
     * minOSVersion is an API level that PaymentHelper.isOsVersionSupported compares with
     * Build.VERSION.SDK_INT; minVersion and maxVersion are dotted versions for its version
     * comparisons.
     */
    data class SdkVersion(val minOSVersion: Int, val minVersion: String, val maxVersion: String)

    data class Urls(
        val settings: String,
        val payment: String,
        val paymentReceipt: String,
        val updateStatus: String,
        val allowedUrls: List<String>,
        val redirectUrls: List<String>
    )

    /** Colours as "#RRGGBB" strings, read as colour ints. */
    data class ThemeColors(val primary: String, val onPrimary: String, val header: String, val accent: String) {
        /**
         * Nothing is cached, so each read parses again, and Color.parseColor throws
         * IllegalArgumentException on a malformed string.
         */
        val primaryColor get() = Color.parseColor(primary)
        val onPrimaryColor get() = Color.parseColor(onPrimary)
        fun headerColor() = Color.parseColor(header)
        fun accentColor() = Color.parseColor(accent)
    }
}
