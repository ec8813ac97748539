/*
 * Binds the home screen, which has a placeholder block of four shimmer rows and a content block
 * holding the amount and one card per payment route. Each nested card is wrapped in its own
 * binding, so its inner views are looked up under that card's root. Several cards share ids such
 * as layoutHeader, so a lookup from the outer root would only ever find the first of them.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.fragment_home. */
class FragmentHomeBinding private constructor(
    val root: ScrollView,
    val shimmerContainer: LinearLayout,
    val shimmerLayout: ShimmerFrameLayout,
    val layoutUpiShimmer: LayoutShimmerItemBinding,
    val layoutSavedOptionsShimmer: LayoutShimmerItemBinding,
    val layoutCardShimmer: LayoutShimmerItemBinding,
    val layoutNetBankingShimmer: LayoutShimmerItemBinding,
    val contentContainer: LinearLayout,
    val tvAmount: TextView,
    val layoutSavedOptions: LayoutOptionsCardBinding,
    val layoutUpiCard: LayoutUpiCardBinding,
    val layoutCard: LayoutCardBinding,
    val layoutNetBankingCard: LayoutOptionsCardBinding,
    val layoutWalletCard: LayoutOptionsCardBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentHomeBinding {
            // Inflating with attach true would return parent rather than the inflated view, and
            // the cast to ScrollView would fail. Adding the view by hand keeps parent's layout
            // params on the root while still returning the root itself, and a null parent leaves
            // it detached.
            val root = inflater.inflate(R.layout.fragment_home, parent, false) as ScrollView
            if (attachToParent) parent?.addView(root)
            return FragmentHomeBinding(
                root,
                root.findViewById(R.id.shimmerContainer),
                root.findViewById(R.id.shimmerLayout),
                LayoutShimmerItemBinding.bind(root.findViewById(R.id.layoutUpiShimmer)),
                LayoutShimmerItemBinding.bind(root.findViewById(R.id.layoutSavedOptionsShimmer)),
                LayoutShimmerItemBinding.bind(root.findViewById(R.id.layoutCardShimmer)),
                LayoutShimmerItemBinding.bind(root.findViewById(R.id.layoutNetBankingShimmer)),
                root.findViewById(R.id.contentContainer),
                root.findViewById(R.id.tvAmount),
                LayoutOptionsCardBinding.bind(root.findViewById(R.id.layoutSavedOptions)),
                LayoutUpiCardBinding.bind(root.findViewById(R.id.layoutUpiCard)),
                LayoutCardBinding.bind(root.findViewById(R.id.layoutCard)),
                LayoutOptionsCardBinding.bind(root.findViewById(R.id.layoutNetBankingCard)),
                LayoutOptionsCardBinding.bind(root.findViewById(R.id.layoutWalletCard))
            )
        }
    }
}
