/*
 * Inflates the failure dialog's layout and looks up each of its views once, so callers work with
 * typed fields instead of repeated lookups.
 */
package databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.fragment_failure_dialog. */
class FragmentFailureDialogBinding private constructor(
    val root: LinearLayout,
    val tvFailureReason: TextView,
    val tvTransactionId: TextView,
    val ivCopy: ImageView,
    val btnDone: MaterialButton,
    val tvViewReceipt: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentFailureDialogBinding {
            // With no parent, the root's XML layout params are not applied and the caller must
            // place the root itself, for example as a dialog's view; the cast fails unless the
            // layout root is a LinearLayout.
            val root = inflater.inflate(R.layout.fragment_failure_dialog, null) as LinearLayout
            return FragmentFailureDialogBinding(
                root,
                root.findViewById(R.id.tvFailureReason),
                root.findViewById(R.id.tvTransactionId),
                root.findViewById(R.id.ivCopy),
                root.findViewById(R.id.btnDone),
                root.findViewById(R.id.tvViewReceipt)
            )
        }
    }
}
