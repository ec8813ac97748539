/*
 * Inflates the success dialog and binds its views as typed fields. It has the same shape as the
 * failure dialog's binding, with tvMessage in place of tvFailureReason.
 */
package databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.fragment_success_dialog. */
class FragmentSuccessDialogBinding private constructor(
    val root: LinearLayout,
    val tvMessage: TextView,
    val tvTransactionId: TextView,
    val ivCopy: ImageView,
    val btnDone: MaterialButton,
    val tvViewReceipt: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentSuccessDialogBinding {
            // Inflated without a parent, so the root's XML layout params are dropped until the
            // caller attaches it.
            val root = inflater.inflate(R.layout.fragment_success_dialog, null) as LinearLayout
            return FragmentSuccessDialogBinding(
                root,
                root.findViewById(R.id.tvMessage),
                root.findViewById(R.id.tvTransactionId),
                root.findViewById(R.id.ivCopy),
                root.findViewById(R.id.btnDone),
                root.findViewById(R.id.tvViewReceipt)
            )
        }
    }
}
