/*
 * Inflates the order id dialog and exposes its id text, copy icon and done button as typed fields
 * for the code that shows the dialog.
 */
package databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.fragment_order_id_dialog. */
class FragmentOrderIdDialogBinding private constructor(
    val root: LinearLayout,
    val tvOrderId: TextView,
    val ivCopy: ImageView,
    val btnDone: MaterialButton
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentOrderIdDialogBinding {
            // No parent is given, so the root stays detached until the caller sets it as a
            // dialog's content.
            val root = inflater.inflate(R.layout.fragment_order_id_dialog, null) as LinearLayout
            return FragmentOrderIdDialogBinding(
                root,
                root.findViewById(R.id.tvOrderId),
                root.findViewById(R.id.ivCopy),
                root.findViewById(R.id.btnDone)
            )
        }
    }
}
