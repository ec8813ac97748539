/*
 * Runs the card form in a dialog from showPaymentForm. Pay checks the number, then the expiry,
 * then the CVV, and marks only the first failing field, keeping the dialog open. When all pass, it
 * dismisses the dialog and hands on a request copy whose tender JSON carries the card details.
 * Scan results must be passed back to onOcrResult by the fragment.
 */
package flow

import android.content.Intent
import android.widget.EditText
import base.BaseFragment
import java.util.Calendar
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.SdkEndPointsResponseModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.domain.enums.ProcessMethod

/**
 * The card form: number (Luhn-checked), expiry (MM/YY, not past) and CVV. A scan is launched
 * through the fragment's activity-result launcher; its text comes back in [onOcrResult].
 */
class CardPaymentFlow(
    private val fragment: BaseFragment,
    private val request: PaymentRequestModel,
    private val settings: SettingResponseModel,
    sdkConfig: SdkEndPointsResponseModel,
    private val onProceed: (Double, PaymentRequestModel) -> Unit
) {
    /**
     * Set by start; until then, onOcrResult does nothing.
     */
    private var cardNumber: EditText? = null

    fun start() {
        val form = showPaymentForm(fragment, R.layout.dialog_card, request, settings) { form, dialog ->
            val number = form.findViewById<EditText>(R.id.etCardNumber)
            val expiry = form.findViewById<EditText>(R.id.etExpiry)
            val cvv = form.findViewById<EditText>(R.id.etCvv)
            when {
                !isValidNumber(number.text.toString()) -> number.error = fragment.getString(R.string.str_ap_invalid_card_number)
                !isValidExpiry(expiry.text.toString()) -> expiry.error = fragment.getString(R.string.str_ap_invalid_expiry)
                !Regex("\\d{3,4}").matches(cvv.text) -> cvv.error = fragment.getString(R.string.str_ap_invalid_cvv)
                else -> {
                    dialog.dismiss()
                    val tender = tenderInfo(
                        ProcessMethod.CardNotPresent,
                        "cardNumber" to number.text.toString(),
                        "expiry" to expiry.text.toString(),
                        "cvv" to cvv.text.toString()
                    )
                    onProceed(request.amount, request.copy(encryptedTenderInfo = tender))
                }
            }
        }
        cardNumber = form.findViewById(R.id.etCardNumber)
        form.findViewById<android.view.View>(R.id.btnScan).setOnClickListener {
            // When the fragment offers no launcher, as the base class does by returning null, the
            // tap does nothing.
            fragment.getActivityResultLauncher()?.launch(Intent(ACTION_SCAN_CARD))
        }
    }

    /** Fills the card number with the digits of the scanned text. */
    fun onOcrResult(text: String) {
        // Separators are dropped, so "4111 1111-1111 1111" becomes 4111111111111111; the digits
        // are not validated here.
        cardNumber?.setText(text.filter { it.isDigit() })
    }

    private fun isValidNumber(number: String): Boolean {
        if (!Regex("\\d{12,19}").matches(number)) return false
        // Working from the rightmost digit, every second digit is doubled, with 9 taken off any
        // result above 9. For 4242424242424242 the reversed 2s stay 2 and the 4s become 8, giving
        // 8×2 + 8×8 = 80, which passes.
        val sum = number.reversed().mapIndexed { i, c ->
            val digit = c - '0'
            if (i % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
        }.sum()
        return sum % 10 == 0
    }

    private fun isValidExpiry(expiry: String): Boolean {
        val match = Regex("(\\d{2})/(\\d{2})").matchEntire(expiry) ?: return false
        val month = match.groupValues[1].toInt()
        // Two-digit years map to 2000–2099.
        val year = 2000 + match.groupValues[2].toInt()
        val now = Calendar.getInstance()
        // Calendar.MONTH counts from 0, hence the +1; a card stays valid through its whole expiry
        // month.
        return month in 1..12 &&
            (year > now.get(Calendar.YEAR) || year == now.get(Calendar.YEAR) && month >= now.get(Calendar.MONTH) + 1)
    }

    companion object {
        /** The card scanner that the host app offers; it answers with an "ocr_result" extra. */
        const val ACTION_SCAN_CARD = "net.lordenix.payments.action.SCAN_CARD"
    }
}
