package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.fragment_success_dialog, as the view-binding generator would make it. */
class FragmentSuccessDialogBinding private constructor(
    val root: LinearLayout,
    val tvMessage: TextView,
    val tvTransactionId: TextView,
    val ivCopy: ImageView,
    val btnDone: MaterialButton,
    val tvViewReceipt: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentSuccessDialogBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSuccessDialogBinding {
            val root = inflater.inflate(R.layout.fragment_success_dialog, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): FragmentSuccessDialogBinding = FragmentSuccessDialogBinding(
            root as LinearLayout,
            root.findViewById(R.id.tvMessage),
            root.findViewById(R.id.tvTransactionId),
            root.findViewById(R.id.ivCopy),
            root.findViewById(R.id.btnDone),
            root.findViewById(R.id.tvViewReceipt)
        )
    }
}
