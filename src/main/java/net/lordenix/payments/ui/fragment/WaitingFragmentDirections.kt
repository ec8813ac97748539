/*
 * Builds the navigation action to the receipt screen, carrying the receipt under the key "receipt"
 * that ReceiptFragment reads.
 */
package net.lordenix.payments.ui.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel

/** Hand-written navigation directions, as Safe Args would make them from the nav graph. */
class WaitingFragmentDirections private constructor() {

    private data class ToReceipt(val receipt: PaymentReceiptResponseModel) : NavDirections {
        override fun getActionId() = R.id.to_receipt

        override fun getArguments() = Bundle().apply { putSerializable("receipt", receipt) }
    }

    companion object {
        /**
         * The only way to build the action, since the class and its constructor are private.
         */
        fun toReceipt(receipt: PaymentReceiptResponseModel): NavDirections = ToReceipt(receipt)
    }
}
