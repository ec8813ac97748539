/*
 * Reads the processing screen's arguments back from the bundle that HomeFragmentDirections packs.
 */
package net.lordenix.payments.ui.fragment

import android.os.Bundle
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.domain.enums.ProcessMethod

/** Hand-written navigation arguments, as Safe Args would make them from the nav graph. */
data class WaitingFragmentArgs(
    val grossAmount: String,
    val processMethod: ProcessMethod,
    val paymentRequest: PaymentRequestModel?
) {
    companion object {
        /**
         * grossAmount and processMethod are required and throw IllegalArgumentException when
         * missing; paymentRequest may be absent and then becomes null. A value of the wrong type
         * throws ClassCastException.
         */
        @Suppress("DEPRECATION")
        @JvmStatic
        fun fromBundle(bundle: Bundle) = WaitingFragmentArgs(
            requireNotNull(bundle.getString("grossAmount")) { "Argument \"grossAmount\" is missing" },
            requireNotNull(bundle.getSerializable("processMethod") as ProcessMethod?) { "Argument \"processMethod\" is missing" },
            bundle.getSerializable("paymentRequest") as PaymentRequestModel?
        )
    }
}
