/*
 * Checks the home screen end to end against GatewayStub. Each test launches PaymentActivity,
 * either through the start-up chain (refusal codes, profile choice) or to the home content, and
 * then works its cards. Cards open by clicking their header. Options are picked in a RadioGroup,
 * and UPI and card details go into an AlertDialog form. A choice counts as accepted only when
 * navigation reaches the payment destination with the right ProcessMethod and tender info.
 * payment() returning null is the tests' sign that the screen stayed home.
 */
package net.lordenix.payments.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import flow.CardPaymentFlow
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import net.lordenix.payments.PaymentTestSupport
import net.lordenix.payments.PaymentTestSupport.ASHA
import net.lordenix.payments.PaymentTestSupport.click
import net.lordenix.payments.PaymentTestSupport.dialogWith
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
import net.lordenix.payments.domain.enums.ProcessMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import quarofen.PaymentHelper

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each options card holds its own RadioGroup with the same id, so the lookup is scoped to the
     * card view.
     */
    private fun PaymentActivity.options(card: Int) = findViewById<View>(card).findViewById<RadioGroup>(R.id.rgOptions)

    /** Opens an options card, picks option [index] (none when null) and presses Proceed. */
    private fun PaymentActivity.proceed(card: Int, index: Int?) {
        findViewById<View>(card).findViewById<View>(R.id.layoutHeader).performClick()
        // A null index leaves the group as it is. This lets a test press Proceed with nothing
        // picked.
        index?.let { (options(card).getChildAt(it) as RadioButton).isChecked = true }
        findViewById<View>(card).findViewById<View>(R.id.btnProceed).performClick()
        // One looper step so the navigation posted by Proceed can commit.
        waitUntil { true }
    }

    /** The processing screen's method and the request handed to it, or null while still home. */
    @Suppress("DEPRECATION")
    private fun PaymentActivity.payment(): Pair<ProcessMethod, PaymentRequestModel>? {
        // Steps the looper once first, so a navigation still pending from the last click is
        // counted.
        waitUntil { true }
        val entry = navController().currentBackStackEntry!!
        if (entry.destination.id != R.id.payment) return null
        // Reads the same two Serializable arguments that
        // HomeFragmentDirections.actionHomeToPayment carries.
        return entry.arguments!!.getSerializable("processMethod") as ProcessMethod to
            entry.arguments!!.getSerializable("paymentRequest") as PaymentRequestModel
    }

    /** Fills the open payment form's fields and presses Pay. */
    private fun pay(vararg fields: Pair<Int, String>): AlertDialog {
        // Assumes the form opened by the last header click is the latest dialog. It is returned so
        // the caller can read field errors after Pay.
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        fields.forEach { (id, value) -> form.findViewById<EditText>(id)!!.setText(value) }
        form.findViewById<View>(R.id.btnPay)!!.performClick()
        return form
    }

    @Test
    fun startUpChainShowsAmountMethodsAndSavedAccounts() {
        val plain = home()
        // The default request's 1250.5 is expected formatted with the rupee sign, grouping and two
        // decimals.
        assertEquals("₹ 1,250.50", plain.text(R.id.tvAmount))
        listOf(R.id.layoutUpiCard, R.id.layoutCard, R.id.layoutNetBankingCard, R.id.layoutWalletCard)
            .forEach { assertTrue(plain.shown(it)) }
        assertFalse(plain.shown(R.id.layoutSavedOptions))

        val saved = home(request(email = ASHA))
        // With saved accounts, the UPI and card cards are expected to be hidden.
        assertFalse(saved.shown(R.id.layoutUpiCard) || saved.shown(R.id.layoutCard))
        val accounts = saved.options(R.id.layoutSavedOptions)
        // The names come from the gateway's customer accounts, in their order. Cards appear masked
        // as first four, XXXX XXXX, last four.
        assertEquals(listOf("asha@okbank", "4111 XXXX XXXX 1111", "5555 XXXX XXXX 4444"),
            (0 until accounts.childCount).map { (accounts.getChildAt(it) as RadioButton).text.toString() })
    }

    @Test
    fun refusalsEndThePaymentWithTheirCodes() {
        fun refusal(request: PaymentRequestModel = request(), message: Int) =
            launch(request).let { dialogWith(it.getString(message).take(20)).press(activity = it) }

        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION") val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, the start is refused with APE0003. The saved network info is
        // restored right after, so later launches are online.
        connectivity.setActiveNetworkInfo(null)
        assertEquals("APE0003", refusal(message = R.string.str_ap_unable_to_connect_to_server))
        connectivity.setActiveNetworkInfo(network)

        // Order matters. With an emulator fingerprint, test-keys and the debuggable flag all set,
        // the emulator refusal APE0006 is expected first. Changing the fingerprint leaves
        // test-keys, which gives APE0007. Switching to release-keys leaves only debuggable, which
        // gives APE0008. The flag is cleared last.
        ShadowBuild.setFingerprint("generic/sdk_gphone")
        ShadowBuild.setTags("test-keys")
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals("APE0006", refusal(message = R.string.str_ap_emulator_detected_desc))
        ShadowBuild.setFingerprint("robolectric")
        assertEquals("APE0007", refusal(message = R.string.str_ap_rooted_device_desc))
        ShadowBuild.setTags("release-keys")
        assertEquals("APE0008", refusal(message = R.string.str_ap_debugging_detected_desc))
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()

        // M1004 and M1003 are expected to be refused by their SDK version data in the gateway, as
        // an update needed and a deprecated SDK.
        assertEquals("APE0004", refusal(request("M1004"), R.string.str_ap_update_needed))
        assertEquals("APE0005", refusal(request("M1003"), R.string.str_ap_sdk_deprecated_desc))
        // M9 falls back to keys that the gateway's endpoint lookup rejects with the message "Bad
        // keys". The SDK passes that message through and is expected to return APE0009.
        assertEquals("APE0009", launch(request("M9")).let { dialogWith("Bad keys").press(activity = it) })
    }

    @Test
    fun unreachableOrSilentGatewayIsRefused() {
        // Kept so the finally block can point the SDK back at the stub for later tests.
        val gateway = PaymentTestSupport.gateway.baseUrl
        try {
            // The .invalid domain never resolves, so the SDK is expected to show its
            // technical-issues refusal with APE0010.
            System.setProperty(PaymentHelper.GATEWAY_URL_PROPERTY, "http://gateway.invalid/")
            val unknown = launch()
            assertEquals("APE0010", dialogWith(unknown.getString(R.string.str_ap_we_are_facing_technical_issues)).press(activity = unknown))

            // A listener that accepts connections but never answers, so each SDK request runs into
            // its read timeout.
            val silent = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
            val held = mutableListOf<Socket>()
            // Accepted sockets are kept in held so they stay open. The count tells how many
            // connections the SDK made. The daemon flag lets the JVM exit with the thread still
            // blocked in accept.
            Thread { while (true) silent.accept().let { synchronized(held) { held += it } } }.apply { isDaemon = true }.start()
            System.setProperty(PaymentHelper.GATEWAY_URL_PROPERTY, "http://127.0.0.1:${silent.localPort}/")
            val slow = launch()
            val retry = dialogWith(slow.getString(R.string.str_ap_server_is_taking_too_long))
            // Three connections by the time the "too long" dialog shows, then one more after
            // Retry, so each attempt is counted exactly.
            assertEquals(3, synchronized(held) { held.size })
            retry.press()
            waitUntil { synchronized(held) { held.size } == 4 }
        } finally {
            System.setProperty(PaymentHelper.GATEWAY_URL_PROPERTY, gateway)
        }
    }

    @Test
    fun activeCustomerProfilesAreOfferedAndAChoiceGoesOn() {
        val activity = launch(request("M1002"))
        // M1002 is expected to have active customer profiles, so a chooser appears before the home
        // screen.
        val profiles = dialogWith(activity.getString(R.string.str_ap_choose_profile))
        assertEquals(listOf("Dine-in", "Takeaway"), (0 until profiles.listView.count).map { profiles.listView.getItemAtPosition(it) })
        // Picking the second profile must lead on to the home content.
        shadowOf(profiles.listView).performItemClick(1)
        waitUntil { activity.shown(R.id.contentContainer) }
    }

    @Test
    fun upiIdIsCheckedAndGoesOnWithUpi() {
        val activity = home()
        activity.findViewById<View>(R.id.layoutUpiCard).findViewById<View>(R.id.layoutHeader).performClick()
        // Three ids expected to fail: an empty id, one with nothing after the at sign, and one
        // containing a space. Each must mark the field and leave the screen on home.
        listOf("", "ravi@", "ravi okbank@x1").forEach {
            assertTrue(pay(R.id.etUpiId to it).findViewById<EditText>(R.id.etUpiId)!!.error != null)
            assertEquals(null, activity.payment())
        }
        pay(R.id.etUpiId to "ravi@okbank")
        val (method, request) = activity.payment()!!
        assertEquals(ProcessMethod.UPI, method)
        // The tender info handed to the processing screen still contains the UPI id in readable
        // form.
        assertTrue(request.encryptedTenderInfo.contains("ravi@okbank"))
    }

    @Test
    fun cardIsCheckedScannedAndGoesOnAsCardNotPresent() {
        val activity = home()
        activity.findViewById<View>(R.id.layoutCard).findViewById<View>(R.id.layoutHeader).performClick()
        // This number differs only in its last digit from the 4111 number accepted below, so only
        // the card number field is expected to be marked.
        val fields = arrayOf(R.id.etCardNumber to "4111111111111112", R.id.etExpiry to "12/39", R.id.etCvv to "123")
        assertTrue(pay(*fields).findViewById<EditText>(R.id.etCardNumber)!!.error != null)
        fields[0] = R.id.etCardNumber to "4111111111111111"
        // With a good number, the past expiry 01/20 becomes the only error.
        fields[1] = R.id.etExpiry to "01/20"
        assertTrue(pay(*fields).findViewById<EditText>(R.id.etExpiry)!!.error != null)
        assertEquals(null, activity.payment())

        val form = ShadowDialog.getLatestDialog() as AlertDialog
        form.findViewById<View>(R.id.btnScan)!!.performClick()
        // The scan button must start an activity for result with CardPaymentFlow.ACTION_SCAN_CARD.
        // Its "ocr_result" is answered with a spaced number, which must land in the field without
        // spaces.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CardPaymentFlow.ACTION_SCAN_CARD, scan.intent.action)
        shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK, Intent().putExtra("ocr_result", "5555 5555 5555 4444"))
        waitUntil { form.findViewById<EditText>(R.id.etCardNumber)!!.text.toString() == "5555555555554444" }

        // The scanned number stays in the form, so only expiry and CVV are refilled.
        pay(R.id.etExpiry to "12/39", R.id.etCvv to "123")
        val (method, request) = activity.payment()!!
        assertEquals(ProcessMethod.CardNotPresent, method)
        assertTrue(request.encryptedTenderInfo.contains("5555555555554444"))
    }

    @Test
    fun netBankingNeedsABankAndGoesOnWithIt() {
        val activity = home()
        // Proceed with no bank picked must not navigate.
        activity.proceed(R.id.layoutNetBankingCard, null)
        assertEquals(null, activity.payment())
        activity.proceed(R.id.layoutNetBankingCard, 2)
        val (method, request) = activity.payment()!!
        assertEquals(ProcessMethod.NetBanking, method)
        // The third bank option is expected to be SBI, and its code is stored as a JSON string,
        // hence the quotes.
        assertTrue(request.encryptedTenderInfo.contains("\"SBI\""))
    }

    @Test
    fun walletGoesOnWithTheChosenWallet() {
        val activity = home()
        // The first wallet option is expected to be KIWI.
        activity.proceed(R.id.layoutWalletCard, 0)
        val (method, request) = activity.payment()!!
        assertEquals(ProcessMethod.Wallets, method)
        assertTrue(request.encryptedTenderInfo.contains("\"KIWI\""))
    }

    @Test
    fun savedOptionGoesOnWithItsMethodAndOpeningOneCardClosesTheOthers() {
        val activity = home(request(email = ASHA))
        // True while a card's body is expanded.
        val content = { card: Int -> activity.findViewById<View>(card).findViewById<View>(R.id.layoutContent).isShown }
        // Opening one card collapses the one open before it: wallet closes net banking, and saved
        // options close wallet.
        activity.findViewById<View>(R.id.layoutNetBankingCard).findViewById<View>(R.id.layoutHeader).performClick()
        activity.findViewById<View>(R.id.layoutWalletCard).findViewById<View>(R.id.layoutHeader).performClick()
        assertFalse(content(R.id.layoutNetBankingCard))
        activity.findViewById<View>(R.id.layoutSavedOptions).findViewById<View>(R.id.layoutHeader).performClick()
        assertFalse(content(R.id.layoutWalletCard))
        // Option 1 is the 4111 card from the list checked above. It goes on as CardNotPresent,
        // carrying the saved account id rather than the number.
        activity.proceed(R.id.layoutSavedOptions, 1)
        val (method, request) = activity.payment()!!
        assertEquals(ProcessMethod.CardNotPresent, method)
        assertTrue(request.encryptedTenderInfo.contains("ACC-C1"))
    }
}
