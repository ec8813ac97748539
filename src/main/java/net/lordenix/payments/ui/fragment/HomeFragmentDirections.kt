/*
 * Builds the navigation action from the home screen to the payment screen, packing the amount,
 * process method and merchant request into the destination's arguments bundle.
 */
package net.lordenix.payments.ui.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.domain.enums.ProcessMethod

/** Hand-written navigation directions, as Safe Args would make them from the nav graph. */
class HomeFragmentDirections private constructor() {

    /**
     * A data class, so two directions with equal arguments compare equal.
     */
    private data class ActionHomeToPayment(
        val grossAmount: String,
        val processMethod: ProcessMethod,
        val paymentRequest: PaymentRequestModel
    ) : NavDirections {
        override fun getActionId() = R.id.action_home_to_payment

        /**
         * These keys must match the ones WaitingFragmentArgs.fromBundle reads; the enum and the
         * request go in as Serializable values.
         */
        override fun getArguments() = Bundle().apply {
            putString("grossAmount", grossAmount)
            putSerializable("processMethod", processMethod)
            putSerializable("paymentRequest", paymentRequest)
        }
    }

    companion object {
        /**
         * The only way to build the action, since the class and its constructor are private.
         */
        fun actionHomeToPayment(
            grossAmount: String,
            processMethod: ProcessMethod,
            paymentRequest: PaymentRequestModel
        ): NavDirections = ActionHomeToPayment(grossAmount, processMethod, paymentRequest)
    }
}
