/*
 * Shows the given profiles by name in a list dialog that cannot be cancelled, so the customer must
 * pick one, while an empty list skips the dialog. Either way onChosen runs once, and the picked
 * profile is not passed on.
 */
package flow

import androidx.appcompat.app.AlertDialog
import base.BaseFragment
import net.lordenix.payments.R
import net.lordenix.payments.data.model.CustomerProfileItemModel

/** Offers the customer's active profiles; choosing one goes on with [onChosen]. */
class CustomerProfileFlow(
    private val fragment: BaseFragment,
    private val profiles: List<CustomerProfileItemModel>,
    private val onChosen: () -> Unit
) {
    fun show() {
        if (profiles.isEmpty()) {
            onChosen()
            return
        }
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.str_ap_choose_profile)
            .setCancelable(false)
            .setItems(profiles.map { it.name }.toTypedArray()) { _, _ -> onChosen() }
            .show()
    }
}
