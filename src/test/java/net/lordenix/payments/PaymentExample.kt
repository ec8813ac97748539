package net.lordenix.payments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.lordenix.payments.PaymentTestSupport.isShown
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: what a merchant app does to take a payment, here with Robolectric as the device and
 * the stub gateway. Run with `mvn -B test -Dtest=PaymentExample` (add -Dmerchant=M1002 and the
 * merchant's keys as -DsecretKey / -DaccessKey to try another one); it prints the home screen.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentExample {

    @Test
    fun run() {
        val request = PaymentTestSupport.request(
            merchant = System.getProperty("merchant", "M1001"),
            secretKey = System.getProperty("secretKey", "sk_test_lotus_7f3a91"),
            accessKey = System.getProperty("accessKey", "ak_test_lotus_2c8d40"),
            email = System.getProperty("email", "asha@example.com")
        )
        val activity = PaymentTestSupport.launch(request).get()
        val root = activity.window.decorView
        PaymentTestSupport.waitUntil { root.isShown(R.id.contentContainer) || activity.isFinishing }
        println("== Payment screen for ${request.merchantID}, order ${request.orderId} ==")
        print(root)
    }

    private fun print(view: View, depth: Int = 0) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ".repeat(depth) + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }
}
