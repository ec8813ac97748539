/*
 * Takes one payment start the way a merchant app would, under Robolectric, and prints the visible
 * text of the screen it reaches, indented by view depth.
 */
package net.lordenix.payments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.lordenix.payments.PaymentTestSupport.shown
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: what a merchant app does to take a payment, here with Robolectric as the device and
 * the stub gateway. Run with `mvn -B test -Dtest=PaymentExample` (-Demail=new@example.com tries a
 * customer without saved accounts); it prints the home screen.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentExample {

    @Test
    fun run() {
        val request = PaymentTestSupport.request(email = System.getProperty("email", PaymentTestSupport.ASHA))
        val activity = PaymentTestSupport.launch(request)
        // Stops when the content container shows or when the activity finishes. A start-up refusal
        // that ends the activity therefore still prints what is left instead of running into the
        // 60-second timeout.
        PaymentTestSupport.waitUntil { activity.shown(R.id.contentContainer) || activity.isFinishing }
        println("== Payment screen for ${request.merchantID}, order ${request.orderId} ==")
        print(activity.window.decorView)
    }

    private fun print(view: View, depth: Int = 0) {
        // A hidden view is skipped together with its whole subtree, because isShown is false for
        // any view whose ancestor is hidden.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ".repeat(depth) + view.text)
        // Each nesting level adds two spaces of indent; only non-blank TextView text is printed.
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }
}
