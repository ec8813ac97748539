/*
 * Checks the processing screen end to end against GatewayStub. pay() first brings the activity to
 * its home content and then navigates straight to the payment destination, with plain tender JSON
 * as encryptedTenderInfo. The screen is expected to encrypt the tender, post it, then either load
 * the gateway's redirect page in a WebView or poll the status, and finally show a result dialog.
 * Tests follow the outcome through result dialogs, the WebView shadow, the activity result, and
 * the refusal codes returned when a dialog is pressed.
 */
package net.lordenix.payments.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.os.bundleOf
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import di.AppInjector
import java.net.URL
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import net.lordenix.payments.PaymentTestSupport.click
import net.lordenix.payments.PaymentTestSupport.crashesDuring
import net.lordenix.payments.PaymentTestSupport.dialogWith
import net.lordenix.payments.PaymentTestSupport.gateway
import net.lordenix.payments.PaymentTestSupport.home
import net.lordenix.payments.PaymentTestSupport.launch
import net.lordenix.payments.PaymentTestSupport.navController
import net.lordenix.payments.PaymentTestSupport.press
import net.lordenix.payments.PaymentTestSupport.request
import net.lordenix.payments.PaymentTestSupport.shown
import net.lordenix.payments.PaymentTestSupport.text
import net.lordenix.payments.PaymentTestSupport.waitUntil
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.request.PaymentRequestModel.CustomField
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.domain.enums.ProcessMethod
import net.lordenix.payments.ui.fragment.HomeFragmentDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class ProcessingScreenTest {

    /** Keeps every script a WebView evaluates, where Robolectric keeps only the last. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Records the script instead of running it, so the callback is never invoked.
         */
        @Implementation
        public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
        }

        /**
         * Shared by all WebViews in the JVM and not cleared here, so the one test using this
         * shadow reads every script its run produced.
         */
        companion object { val scripts = mutableListOf<String>() }
    }

    /**
     * Has the fields the gateway's payment handler reads for a new card: method, cardNumber,
     * expiry and cvv.
     */
    private val card = """{"method":"CardNotPresent","cardNumber":"4111111111111111","expiry":"12/39","cvv":"123"}"""

    /** Goes through the home screen, then to the processing screen as the home screen's flows do. */
    private fun pay(method: ProcessMethod, tender: String, request: PaymentRequestModel = request()): PaymentActivity {
        val activity = launch(request)
        // M1002 first asks for a customer profile, so the first one is picked to reach home.
        if (request.merchantID == "M1002") shadowOf(dialogWith("profile").listView).performItemClick(0)
        waitUntil { activity.shown(R.id.contentContainer) }
        // Goes straight to the payment destination with the tender in readable form, the same way
        // the home screen's flows hand it over.
        activity.navController().navigate(HomeFragmentDirections.actionHomeToPayment("1250.5", method, request.copy(encryptedTenderInfo = tender)))
        waitUntil { true }
        return activity
    }

    /** The result dialog once it shows its view [id]. */
    private fun result(id: Int): View {
        // Polls until the latest dialog is showing and contains view id. Its decor view is then
        // returned so text(id) can read it.
        waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(id) != null } == true }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private val PaymentActivity.webView get() = findViewById<WebView>(R.id.webView)

    @Test
    fun cardIsEncryptedWithTheMerchantKeyAndPolledToItsResult() {
        val request = request("M1002")
        // M1002 is used here because it carries custom fields.
        val activity = pay(ProcessMethod.CardNotPresent, card, request)
        val success = result(R.id.tvMessage)
        assertEquals("₹ 1,250.50 paid to Cedar Cafe", success.text(R.id.tvMessage))
        // The shown id is expected as TXN, eight digits and an ellipsis.
        assertTrue(Regex("TXN\\d{8}\\.\\.\\.").matches(success.text(R.id.tvTransactionId)))
        // The request as the screen sent it is read back from the back-stack arguments. It is
        // expected to have the merchant's custom fields filled in and the tender encrypted.
        val sent = (activity.navController().currentBackStackEntry!!.arguments!!.getSerializable("paymentRequest") as PaymentRequestModel)
        assertEquals(listOf(CustomField("storeId", "S-17"), CustomField("counter", "C-2")), sent.customFields)
        val bytes = Base64.decode(sent.encryptedTenderInfo, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The first 16 decoded bytes are the IV and the rest is AES/CBC ciphertext, the layout the
        // gateway decrypts. Decrypting with this fixed key must give back the exact tender JSON.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.decode("5J8r3VcRrhN/2J8EgB0uOl==", 0), "AES"), IvParameterSpec(bytes, 0, 16))
        assertEquals(card, String(cipher.doFinal(bytes, 16, bytes.size - 16)))

        // Only the card number changes. The gateway fails this payment, and its reason must reach
        // the failure dialog.
        pay(ProcessMethod.CardNotPresent, card.replace("4111111111111111", "4000000000000002"))
        assertEquals("Card declined by issuer", result(R.id.tvFailureReason).text(R.id.tvFailureReason))
    }

    private fun View.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    @Test
    fun redirectPageLoadsAndItsReturnUrlStartsPollingOnce() {
        val activity = pay(ProcessMethod.NetBanking, """{"method":"NetBanking","code":"HDFC"}""", request("M1002"))
        waitUntil { shadowOf(activity.webView).lastLoadedUrl != null }
        // PAY followed by 17 digits matches the gateway's payment id, 13 digits of milliseconds
        // plus a 4-digit sequence. The token is expected percent-encoded in the URL.
        assertTrue(Regex("https://payments\\.uat\\.gateway\\.example/#/dummy/M1002/0/PAY\\d{17}/M1002/tok%2BM1002%2Fx")
            .matches(shadowOf(activity.webView).lastLoadedUrl))
        assertTrue(activity.shown(R.id.layoutWebView))
        val client = shadowOf(activity.webView).webViewClient
        @Suppress("DEPRECATION")
        assertEquals(listOf(true, false), List(2) { client.shouldOverrideUrlLoading(activity.webView, gateway.baseUrl + "return/success") })
        waitUntil { !activity.shown(R.id.layoutWebView) }
    }

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun smsCodeFillsAndSubmitsTheBankForm() {
        // The default merchant gets the gateway's own pay page. That page is fetched again
        // directly to read the OTP it shows.
        val activity = pay(ProcessMethod.NetBanking, """{"method":"NetBanking","code":"SBI"}""")
        waitUntil { shadowOf(activity.webView).lastLoadedUrl != null }
        val page = URL(shadowOf(activity.webView).lastLoadedUrl).readText()
        val otp = Regex("Your OTP is <span id=\"otp\">(\\d+)").find(page)!!.groupValues[1]
        // Grants the permission that the SMS receiver requires of senders, so the broadcast below
        // is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // The first message has no code and must inject nothing. Each broadcast must start a
        // consent activity, whose result then carries the SMS text.
        listOf("Your code will follow", "Use $otp to pay Lotus Books").forEach { sms ->
            activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("consent")))
            waitUntil { true }
            val consent = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms))
            waitUntil { true }
        }
        // Exactly two scripts: one fills the OTP field and one clicks submit.
        assertEquals(listOf("document.getElementById('cardotp').value =\"$otp\";", "document.querySelector('#successForm > button').click();"),
            RecordingWebView.scripts)
    }

    @Test
    fun upiCountsDownPollsAndThenShowsTheOrderId() {
        val request = request()
        val activity = pay(ProcessMethod.UPI, """{"method":"UPI","upiId":"ravi@okbank"}""", request)
        assertEquals(activity.getString(R.string.str_ap_open_preferred_upi), activity.text(R.id.tvUpiMessage))
        assertTrue(activity.shown(R.id.layoutUpi))
        // The clock is zero-padded mm:ss, so the string comparison orders correctly. It waits
        // until at least three seconds of the countdown have passed.
        waitUntil { activity.text(R.id.countDownClock) <= "04:57" }
        // Jumps the looper's clock five minutes so the countdown runs out. The result must then
        // show the order id cut to 14 characters plus an ellipsis.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(request.orderId.take(14) + "...", result(R.id.tvOrderId).text(R.id.tvOrderId))
    }

    @Test
    fun resultDialogsCopyHandBackAndExplain() {
        val activity = pay(ProcessMethod.CardNotPresent, card)
        val success = result(R.id.tvMessage)
        success.findViewById<View>(R.id.ivCopy).performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The copied id is the full TXN with 17 digits, followed by @ and the merchant id.
        assertTrue(Regex("TXN\\d{17}@M1001").matches(clip))
        assertEquals(activity.getString(R.string.str_ap_transaction_id_copied), ShadowToast.getTextOfLatestToast())
        success.findViewById<View>(R.id.btnDone).performClick()
        waitUntil { activity.isFinishing }
        // Done must finish the activity with the receipt as a result extra. Its transaction id
        // matches the copied one.
        val receipt = shadowOf(activity).resultIntent.getSerializableExtra(PaymentActivity.EXTRA_RECEIPT) as PaymentReceiptResponseModel
        assertEquals(clip, receipt.transactionId + "@M1001")

        // showReceipt = false must hide the view-receipt link on the failure dialog.
        val failed = pay(ProcessMethod.CardNotPresent, card.replace("4111111111111111", "4000000000000002"), request(showReceipt = false))
        val failure = result(R.id.tvFailureReason)
        assertFalse(failure.findViewById<View>(R.id.tvViewReceipt).visibility == View.VISIBLE)
        failure.findViewById<View>(R.id.btnDone).performClick()
        // On a failure, Done is expected to show the reason in a snackbar on the activity.
        waitUntil { failed.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Card declined by issuer", failed.text(com.google.android.material.R.id.snackbar_text))
    }

    @Test
    fun viewReceiptShowsTheReceipt() {
        val activity = pay(ProcessMethod.CardNotPresent, card)
        result(R.id.tvViewReceipt).findViewById<View>(R.id.tvViewReceipt).performClick()
        waitUntil { activity.shown(R.id.tvReceiptTransactionId) }
        assertEquals("₹ 1,250.50", activity.text(R.id.tvReceiptAmount))
        // The gateway reports the payment as Authorized once it has been polled past its first
        // Posted answer.
        assertEquals("Authorized", activity.text(R.id.tvReceiptStatus))
        assertTrue(activity.text(R.id.tvReceiptTransactionId).startsWith("TXN"))
    }

    @Test
    fun backAndCloseAskToCancelAndLeavingStopsPolling() {
        val activity = pay(ProcessMethod.UPI, """{"method":"UPI","upiId":"ravi@okbank"}""")
        waitUntil { activity.text(R.id.countDownClock) <= "04:57" }
        // Back shows the in-process dialog, and the negative button keeps the payment going. Close
        // then shows the same dialog, and its positive button ends the payment with APE0017.
        activity.onBackPressedDispatcher.onBackPressed()
        dialogWith(activity.getString(R.string.str_ap_transaction_is_in_process)).press(android.content.DialogInterface.BUTTON_NEGATIVE)
        activity.click(R.id.ivClose)
        assertEquals("APE0017", dialogWith(activity.getString(R.string.str_ap_transaction_is_in_process)).press(activity = activity))

        // After the screen is popped, six seconds of running must raise no uncaught exception on
        // any thread. This shows that polling stopped with the screen.
        assertEquals(emptyList<Throwable>(), crashesDuring {
            activity.navController().popBackStack()
            val end = System.currentTimeMillis() + 6000
            waitUntil { System.currentTimeMillis() > end }
        })
    }

    @Test
    fun refusalsEndThePaymentWithTheirCodes() {
        fun code(activity: PaymentActivity, message: Int) = dialogWith(activity.getString(message)).press(activity = activity)

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION") val network = manager.activeNetworkInfo
        // The network is off only during launch, so the SDK config and merchant settings are never
        // fetched. Both failures must still surface as dialogs when the screen opens, ending with
        // APE0013.
        shadowOf(manager).setActiveNetworkInfo(null)
        val unset = launch()
        shadowOf(manager).setActiveNetworkInfo(network)
        assertEquals(emptyList<Throwable>(), crashesDuring {
            unset.navController().navigate(HomeFragmentDirections.actionHomeToPayment("1", ProcessMethod.UPI, request()))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            waitUntil { true }
        })
        val shown = ShadowDialog.getShownDialogs().map { it.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString() }
        assertTrue(unset.getString(R.string.str_ap_unable_to_get_sdk_config) in shown)
        assertEquals("APE0013", code(unset, R.string.str_ap_unable_to_get_merchant_settings))

        val home = home()
        // The payment request argument is left out, which must be refused with APE0014.
        home.navController().navigate(R.id.action_home_to_payment, bundleOf("grossAmount" to "1", "processMethod" to ProcessMethod.UPI))
        assertEquals("APE0014", code(home, R.string.str_ap_invalid_payment_request))
        // CardPresent must be refused as unsupported with APE0012.
        assertEquals("APE0012", code(pay(ProcessMethod.CardPresent, card), R.string.str_ap_unsupported_payment_method))
        // An account id the gateway does not know gets a 404 from the gateway. Its message is
        // passed through as APE0009.
        val unknown = pay(ProcessMethod.CardNotPresent, """{"method":"CardNotPresent","accountId":"ACC-X"}""")
        assertEquals("APE0009", dialogWith("Unknown saved account ACC-X").press(activity = unknown))

        val refused = home()
        val session = AppInjector.component().repository
        // Replaces the token in the merchant settings held by the shared repository, so the
        // gateway rejects the call, giving APE0016.
        session.merchantSettings = session.merchantSettings!!.let { it.copy(merchant = it.merchant.copy(token = "expired")) }
        refused.navController().navigate(HomeFragmentDirections.actionHomeToPayment("1250.5", ProcessMethod.CardNotPresent, request().copy(encryptedTenderInfo = card)))
        assertEquals("APE0016", code(refused, R.string.str_ap_having_trouble_processing_request_now))

        val offline = home()
        // Points only the payment URL at an unresolvable host, which gives the technical-issues
        // message with APE0009.
        AppInjector.component().repository.let { it.sdkConfig = it.sdkConfig!!.run { copy(urls = urls.copy(payment = "http://gateway.invalid/payments")) } }
        offline.navController().navigate(HomeFragmentDirections.actionHomeToPayment("1250.5", ProcessMethod.CardNotPresent, request().copy(encryptedTenderInfo = card)))
        assertEquals("APE0009", code(offline, R.string.str_ap_we_are_facing_technical_issues))
    }
}
