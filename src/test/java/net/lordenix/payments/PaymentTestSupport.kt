/*
 * Drives the SDK from outside, as a merchant app would. It starts the local GatewayStub once and
 * points the SDK at it through a system property. It then builds payment requests, launches
 * PaymentActivity and steps Robolectric's main looper until a screen condition holds. Tests read,
 * click and press views and dialogs through the extension helpers here. Every helper that waits
 * goes through waitUntil, so a screen that never appears fails by timeout instead of hanging.
 */
package net.lordenix.payments

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.airbnb.lottie.LottieTask
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import java.util.concurrent.Executor
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.ui.PaymentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import quarofen.PaymentHelper
import stubs.GatewayStub

/** Starts the SDK as a merchant app would, against the stub gateway, and waits on its screens. */
object PaymentTestSupport {

    /**
     * Started on first access only, then shared by every test in the JVM. Setting the property
     * inside also() means the SDK is pointed at the stub before any launch reads it.
     */
    val gateway: GatewayStub by lazy {
        GatewayStub().start().also { System.setProperty(PaymentHelper.GATEWAY_URL_PROPERTY, it.baseUrl) }
    }

    const val ASHA = "asha@example.com"

    fun request(merchant: String = "M1001", email: String = "new@example.com", showReceipt: Boolean = true): PaymentRequestModel {
        // A merchant missing from this map gets "x/x". For example, "M9" yields sk_test_x and
        // ak_test_x, which match no merchant, so the gateway answers "Bad keys".
        val keys = mapOf("M1001" to "lotus_7f3a91/lotus_2c8d40", "M1002" to "cedar_51be07/cedar_9e4f12",
            "M1003" to "mill_c40d3a/mill_08b7e5", "M1004" to "tin_5d21aa/tin_e07c3b")[merchant] ?: "x/x"
        // The part before the slash becomes the secret key and the part after it the access key.
        val (secret, access) = keys.split("/")
        // Using nanoTime in the order id gives each request a distinct order, so payments from
        // earlier launches never collide with it.
        return PaymentRequestModel(merchant, "sk_test_$secret", "ak_test_$access", 1250.5,
            "ORD-" + System.nanoTime(), email, "9000000000", showReceipt = showReceipt)
    }

    fun launch(request: PaymentRequestModel = request()): PaymentActivity {
        // Touched only for its lazy start, so the gateway URL property is set before the activity
        // reads it.
        gateway
        Robolectric.setupContentProvider(PicassoProvider::class.java, "net.lordenix.payments.com.squareup.picasso")
        // Runs Lottie tasks inline on the calling thread, so animation loading needs no background
        // thread for the looper to wait on.
        LottieTask.EXECUTOR = Executor { it.run() }
        val intent = PaymentActivity.intent(RuntimeEnvironment.getApplication(), request)
        return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
    }

    /** The home screen, after its whole start-up chain. */
    fun home(request: PaymentRequestModel = request()) = launch(request).also { activity ->
        waitUntil { activity.shown(R.id.contentContainer) }
    }

    /** Runs the main looper, its clock keeping pace with real time, until [condition] holds. */
    fun waitUntil(timeoutMillis: Long = 60_000, condition: () -> Boolean) {
        // The timeout is checked before each step, so a condition that never holds throws after
        // about timeoutMillis.
        val end = System.currentTimeMillis() + timeoutMillis
        do {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            // The real sleep lets network threads progress. The looper is then advanced by the
            // same 20 ms, so timers and posted work keep pace. The condition is checked only after
            // one step, so waitUntil { true } means "run exactly one 20 ms step".
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        } while (!condition())
    }

    /** Runs [block] and returns what any thread left uncaught meanwhile; on a device each ends the app. */
    fun crashesDuring(block: () -> Unit): List<Throwable> {
        // A Vector, because uncaught exceptions can arrive from any thread at once.
        val crashes = java.util.Vector<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // The previous handler is restored even when block throws, so later tests see normal crash
        // handling.
        try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        return crashes
    }

    /**
     * Gives false, rather than throwing, when the view is absent.
     */
    fun Activity.shown(id: Int) = window.decorView.findViewById<View>(id)?.isShown == true

    fun Activity.text(id: Int) = window.decorView.findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) = window.decorView.findViewById<View>(id).performClick()

    fun PaymentActivity.navController() = (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController

    /**
     * Returns the fragment of the current navigation destination inside nav_host.
     */
    fun PaymentActivity.fragment() = (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

    /** The dialog on top, once its message (or title) contains [text]. */
    fun dialogWith(text: String): AlertDialog {
        waitUntil {
            // Only the latest dialog is checked. The text may be in the message or in the
            // AppCompat title, and it matches by containment.
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            dialog?.isShowing == true && listOf(android.R.id.message, androidx.appcompat.R.id.alertTitle)
                .any { dialog.findViewById<TextView>(it)?.text?.contains(text) == true }
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Clicks a dialog button and returns the error code that the SDK handed back, if it ended. */
    fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE, activity: PaymentActivity? = null): String? {
        getButton(which).performClick()
        // Idling the main looper runs whatever the click posted, such as dismissing the dialog or
        // finishing the activity, before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Null when no activity is given or no result was set; otherwise the error-code extra of
        // the result intent.
        return activity?.let { shadowOf(it).resultIntent?.getStringExtra(PaymentActivity.EXTRA_ERROR_CODE) }
    }
}
