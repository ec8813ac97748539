/*
 * Wraps one options card, of which the home screen holds three. Its header, radio group and
 * proceed button are looked up under that card's own root, so each instance keeps its own views.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.layout_options_card. */
class LayoutOptionsCardBinding private constructor(
    val root: LinearLayout,
    val layoutHeader: LinearLayout,
    val tvTitle: TextView,
    val layoutContent: LinearLayout,
    val tvLabel: TextView,
    val rgOptions: RadioGroup,
    val btnProceed: MaterialButton
) {
    companion object {
        /**
         * The cast requires the LinearLayout that is the card's root, not a parent of it.
         */
        fun bind(root: View): LayoutOptionsCardBinding = LayoutOptionsCardBinding(
            root as LinearLayout,
            root.findViewById(R.id.layoutHeader),
            root.findViewById(R.id.tvTitle),
            root.findViewById(R.id.layoutContent),
            root.findViewById(R.id.tvLabel),
            root.findViewById(R.id.rgOptions),
            root.findViewById(R.id.btnProceed)
        )
    }
}
