package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.layout_card, as the view-binding generator would make it. */
class LayoutCardBinding private constructor(
    val root: LinearLayout,
    val layoutHeader: LinearLayout,
    val ivIcon: ImageView,
    val tvTitle: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): LayoutCardBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutCardBinding {
            val root = inflater.inflate(R.layout.layout_card, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): LayoutCardBinding = LayoutCardBinding(
            root as LinearLayout,
            root.findViewById(R.id.layoutHeader),
            root.findViewById(R.id.ivIcon),
            root.findViewById(R.id.tvTitle)
        )
    }
}
