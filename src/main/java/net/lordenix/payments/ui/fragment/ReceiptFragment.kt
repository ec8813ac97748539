/*
 * Reads the receipt from the "receipt" argument that WaitingFragmentDirections.toReceipt packs,
 * fills the receipt fields, and passes the receipt to BaseFragment's onReceiptReady when Done is
 * tapped.
 */
package net.lordenix.payments.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import base.BaseFragment
import com.google.android.material.snackbar.Snackbar
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.domain.enums.PaymentStatus
import net.lordenix.payments.domain.interfaces.ActivityController
import quarofen.PaymentHelper

/** The receipt screen; Done hands the receipt back to the merchant app. */
class ReceiptFragment : BaseFragment() {

    /**
     * lazy, so the cast runs on first use once the fragment is attached; a host that is not an
     * ActivityController throws ClassCastException at that point.
     */
    override val activityController: ActivityController by lazy {
        requireActivity() as ActivityController
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_receipt, container, false)
        // requireArguments throws when there are no arguments, and the cast throws when "receipt"
        // is missing.
        @Suppress("DEPRECATION")
        val receipt = requireArguments().getSerializable("receipt") as PaymentReceiptResponseModel
        // May be null; the amount field then stays blank.
        val settings = getMerchantSettings()
        fun show(id: Int, text: String?) {
            view.findViewById<TextView>(id).text = text
        }
        // The amount needs both tenderInfo and settings; e.g. captureAmount 1234.5 with symbol $
        // and 2 decimal places shows "$ 1,234.50".
        show(R.id.tvReceiptAmount, receipt.tenderInfo?.let { tender ->
            settings?.let { PaymentHelper.formatAmount(tender.captureAmount, it) }
        })
        // A status code outside PaymentStatus, such as 0, leaves the field empty instead of
        // failing.
        show(R.id.tvReceiptStatus, PaymentStatus.values().firstOrNull { it.code == receipt.transactionStatus }?.name)
        show(R.id.tvReceiptTransactionId, receipt.transactionId)
        show(R.id.tvReceiptOrderId, receipt.orderId)
        show(R.id.tvReceiptNumber, receipt.receiptNumber)
        show(R.id.tvReceiptDate, receipt.dateTime)
        view.findViewById<View>(R.id.btnDone).setOnClickListener { onReceiptReady(receipt) }
        return view
    }

    /**
     * requireView throws if the fragment's view is already gone.
     */
    override fun showSnackbar(message: String) {
        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
    }
}
