/*
 * Stateless helpers used across the SDK: choosing the gateway URL, checking network, OS and SDK
 * versions, building gateway paths, formatting amounts, encrypting with the merchant key, and
 * composing ids from receipts. Path and id helpers join their parts with PaymentConfig's
 * separators, and the URL list helpers read the SDK end points through AppConfig.
 */
package quarofen

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.Base64
import android.view.Gravity
import android.view.Window
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import config.AppConfig
import di.AppInjector
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import quarofen.PaymentConfig.Companion.AT_SEPARATOR
import quarofen.PaymentConfig.Companion.PATH_SEPARATOR

object PaymentHelper {

    /** The system property that points the SDK at another gateway, such as a local one. */
    const val GATEWAY_URL_PROPERTY = "net.lordenix.payments.gatewayUrl"

    /**
     * The system property wins over the environment, and any environment other than the dev and
     * prod constants selects UAT.
     */
    fun gatewayUrl(environment: String): String = System.getProperty(GATEWAY_URL_PROPERTY) ?: when (environment) {
        PaymentConfig.ENV_DEV -> PaymentConfig.DEV_GATEWAY_URL
        PaymentConfig.ENV_PROD -> PaymentConfig.SECURE_API_URL
        else -> PaymentConfig.UAT_API_URL
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        // A missing connectivity service or no active network counts as offline.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * E.g. a minOSVersion of 26 is not met on an API 24 device.
     */
    fun isOsVersionSupported(minOSVersion: Int) = Build.VERSION.SDK_INT >= minOSVersion

    /** The Android release name of an API level, e.g. 26 -> "Android 8.0". */
    fun osVersionName(apiLevel: Int): String {
        val names = mapOf(21 to "5.0", 22 to "5.1", 23 to "6.0", 24 to "7.0", 25 to "7.1", 26 to "8.0", 27 to "8.1", 28 to "9")
        // From 29 up the number is apiLevel minus 19, e.g. 30 gives "Android 11"; an unlisted
        // lower level such as 20 gives "Android API 20".
        return "Android " + if (apiLevel >= 29) (apiLevel - 19).toString() else names[apiLevel] ?: "API $apiLevel"
    }

    /**
     * Both wrappers return compareVersions' sign: negative when version is lower, zero when equal,
     * positive when higher.
     */
    fun compareWithMinVersion(version: String, minVersion: String) = compareVersions(version, minVersion)

    fun compareWithMaxVersion(version: String, maxVersion: String) = compareVersions(version, maxVersion)

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    private fun compareVersions(first: String, second: String): Int {
        // Non-numeric parts count as 0, so "1.2.beta" equals "1.2"; parts compare as numbers, so
        // "1.10" is above "1.9".
        val a = first.split(".").map { it.toIntOrNull() ?: 0 }
        val b = second.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    fun customerProfiles(option: SettingResponseModel.PaymentFormConfiguration) = option.customerProfiles

    fun subProcessPath(merchantId: String) = "merchants$PATH_SEPARATOR$merchantId${PATH_SEPARATOR}processMethods"

    fun customerAccountPath(merchantId: String) = "merchants$PATH_SEPARATOR$merchantId${PATH_SEPARATOR}customerAccounts"

    fun buildUpiStatusUrl(merchantId: String, paymentId: String) =
        "merchants$PATH_SEPARATOR$merchantId${PATH_SEPARATOR}payments$PATH_SEPARATOR$paymentId${PATH_SEPARATOR}status"

    /**
     * Groups thousands with commas and rounds to decimalPlaces, e.g. 1234.567 with 2 places and
     * symbol $ gives "$ 1,234.57", and with 0 places "$ 1,235".
     */
    fun formatAmount(amount: Double, settings: SettingResponseModel): String =
        settings.merchant.currencySymbol + " " +
            String.format(Locale.US, "%,.${settings.merchant.decimalPlaces}f", amount)

    /** AES/CBC with the merchant's Base64 key: Base64 of a random IV followed by the cipher text. */
    fun encrypt(bytes: ByteArray, key: String): String {
        // A fresh random 16-byte IV on every call, so the same bytes encrypt differently each
        // time; the receiver takes the first 16 decoded bytes as the IV.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The decoded key must be 16, 24 or 32 bytes, or init throws InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(bytes), Base64.NO_WRAP)
    }

    /** Return URLs of a redirect page that end it with a result to check. */
    fun allowedUrls() = AppConfig.sdkConfig()?.urls?.allowedUrls.orEmpty()

    /**
     * Both lists are empty when AppConfig has no SDK end points.
     */
    fun redirectUrls() = AppConfig.sdkConfig()?.urls?.redirectUrls.orEmpty()

    /**
     * Centres the window and dims what lies behind it to 60%.
     */
    fun styleWindow(window: Window) {
        window.setGravity(Gravity.CENTER)
        window.setDimAmount(0.6f)
    }

    /** Cuts an id to [length] characters followed by "...". */
    fun maskId(id: String, length: Int) = if (id.length > length) id.take(length) + "..." else id

    /**
     * Goes through the injector's repository, so AppInjector must be initialised. The name is
     * appended to gatewayUrl directly, so the result is well formed only when gatewayUrl ends in a
     * slash.
     */
    fun imageUrl(name: String) = AppInjector.component().repository.gatewayUrl + "images" + PATH_SEPARATOR + name

    fun receiptId(receipt: PaymentReceiptResponseModel, settings: SettingResponseModel) =
        settings.merchant.merchantId + PATH_SEPARATOR + receipt.receiptNumber

    /**
     * The transaction id comes first, then AT_SEPARATOR and the merchant id, the reverse order of
     * receiptId.
     */
    fun receiptTransactionId(receipt: PaymentReceiptResponseModel, settings: SettingResponseModel) =
        receipt.transactionId + AT_SEPARATOR + settings.merchant.merchantId
}
