package net.lordenix.payments

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import com.airbnb.lottie.LottieTask
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import java.util.concurrent.Executor
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.ui.PaymentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import quarofen.PaymentHelper
import stubs.GatewayStub

/** Starts the SDK as a merchant app would, against the stub gateway, and waits on its screens. */
object PaymentTestSupport {

    val gateway: GatewayStub by lazy {
        GatewayStub().start().also { System.setProperty(PaymentHelper.GATEWAY_URL_PROPERTY, it.baseUrl) }
    }

    fun request(
        merchant: String = "M1001",
        secretKey: String = "sk_test_lotus_7f3a91",
        accessKey: String = "ak_test_lotus_2c8d40",
        email: String = "new.customer@example.com",
        showReceipt: Boolean = true
    ) = PaymentRequestModel(merchant, secretKey, accessKey, 1250.5, "ORD-" + System.nanoTime(), email, "9000000000", showReceipt = showReceipt)

    fun launch(request: PaymentRequestModel = request()): ActivityController<PaymentActivity> {
        gateway
        Robolectric.setupContentProvider(PicassoProvider::class.java, "net.lordenix.payments.com.squareup.picasso")
        LottieTask.EXECUTOR = Executor { it.run() }
        val intent = PaymentActivity.intent(RuntimeEnvironment.getApplication(), request)
        return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup()
    }

    /** Runs the main looper, its clock keeping pace with real time, until [condition] holds. */
    fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    fun currentFragment(activity: PaymentActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    fun View.isShown(id: Int) = findViewById<View>(id).isShown
}
