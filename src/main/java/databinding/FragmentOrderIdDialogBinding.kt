package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.fragment_order_id_dialog, as the view-binding generator would make it. */
class FragmentOrderIdDialogBinding private constructor(
    val root: LinearLayout,
    val tvOrderId: TextView,
    val ivCopy: ImageView,
    val btnDone: MaterialButton
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentOrderIdDialogBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentOrderIdDialogBinding {
            val root = inflater.inflate(R.layout.fragment_order_id_dialog, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): FragmentOrderIdDialogBinding = FragmentOrderIdDialogBinding(
            root as LinearLayout,
            root.findViewById(R.id.tvOrderId),
            root.findViewById(R.id.ivCopy),
            root.findViewById(R.id.btnDone)
        )
    }
}
