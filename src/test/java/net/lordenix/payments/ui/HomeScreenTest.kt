package net.lordenix.payments.ui

import android.widget.TextView
import net.lordenix.payments.PaymentTestSupport
import net.lordenix.payments.PaymentTestSupport.isShown
import net.lordenix.payments.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Test
    fun startUpChainShowsAmountAndMerchantMethods() {
        val activity = PaymentTestSupport.launch().get()
        val root = activity.window.decorView
        PaymentTestSupport.waitUntil { root.isShown(R.id.contentContainer) }

        assertEquals("₹ 1,250.50", root.findViewById<TextView>(R.id.tvAmount).text.toString())
        assertTrue(root.isShown(R.id.layoutUpiCard))
        assertTrue(root.isShown(R.id.layoutCard))
        assertTrue(root.isShown(R.id.layoutNetBankingCard))
        assertTrue(root.isShown(R.id.layoutWalletCard))
    }
}
