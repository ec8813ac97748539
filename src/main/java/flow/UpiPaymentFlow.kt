/*
 * Holds showPaymentForm, the dialog shared by the UPI and card forms, and the UPI flow built on
 * it. The dialog is titled with the formatted amount. Pay is a view inside the form rather than a
 * dialog button, so a tap never closes the dialog on its own; each onPay decides whether to
 * dismiss. The UPI flow trims the entry, then either marks the field or dismisses the dialog and
 * hands on the tender.
 */
package flow

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import base.BaseFragment
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.domain.enums.ProcessMethod
import quarofen.PaymentConfig
import quarofen.PaymentHelper

/** Shows a form [layout] in a dialog titled with the amount; its Pay button runs [onPay] with the form. */
internal fun showPaymentForm(
    fragment: BaseFragment,
    layout: Int,
    request: PaymentRequestModel,
    settings: SettingResponseModel,
    onPay: (form: View, dialog: AlertDialog) -> Unit
): View {
    val form = LayoutInflater.from(fragment.requireContext()).inflate(layout, null)
    val dialog = AlertDialog.Builder(fragment.requireContext())
        .setTitle(PaymentHelper.formatAmount(request.amount, settings))
        .setView(form)
        .show()
    form.findViewById<View>(R.id.btnPay).setOnClickListener { onPay(form, dialog) }
    return form
}

/** Asks for a UPI id (name@bank) and hands on the request with it as the tender. */
class UpiPaymentFlow(
    private val fragment: BaseFragment,
    private val request: PaymentRequestModel,
    private val settings: SettingResponseModel,
    private val onProceed: (Double, PaymentRequestModel) -> Unit
) {
    /**
     * Requires at least two word characters, dots or hyphens, then PaymentConfig.AT_SEPARATOR,
     * then at least two letters, so a bank part containing digits fails.
     */
    private val upiIdPattern = Regex("^[\\w.\\-]{2,}${PaymentConfig.AT_SEPARATOR}[a-zA-Z]{2,}$")

    fun start() {
        showPaymentForm(fragment, R.layout.dialog_upi, request, settings) { form, dialog ->
            val upiId = form.findViewById<EditText>(R.id.etUpiId)
            val value = upiId.text.toString().trim()
            if (!upiIdPattern.matches(value)) {
                upiId.error = fragment.getString(R.string.str_ap_invalid_upi_id)
            } else {
                dialog.dismiss()
                onProceed(request.amount, request.copy(encryptedTenderInfo = tenderInfo(ProcessMethod.UPI, "upiId" to value)))
            }
        }
    }
}
