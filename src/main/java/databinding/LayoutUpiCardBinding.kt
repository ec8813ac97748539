/*
 * Wraps the UPI card include and finds its header, icon and title under its own root, in the same
 * shape as LayoutCardBinding.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.layout_upi_card. */
class LayoutUpiCardBinding private constructor(
    val root: LinearLayout,
    val layoutHeader: LinearLayout,
    val ivIcon: ImageView,
    val tvTitle: TextView
) {
    companion object {
        /**
         * root must be the card's LinearLayout, or the cast throws.
         */
        fun bind(root: View): LayoutUpiCardBinding = LayoutUpiCardBinding(
            root as LinearLayout,
            root.findViewById(R.id.layoutHeader),
            root.findViewById(R.id.ivIcon),
            root.findViewById(R.id.tvTitle)
        )
    }
}
