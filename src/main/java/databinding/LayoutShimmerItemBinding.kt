package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.shimmer.ShimmerFrameLayout
import net.lordenix.payments.R

/** Hand-written view binding for R.layout.layout_shimmer_item, as the view-binding generator would make it. */
class LayoutShimmerItemBinding private constructor(
    val root: ShimmerFrameLayout,
    val shimmer: ShimmerFrameLayout
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): LayoutShimmerItemBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutShimmerItemBinding {
            val root = inflater.inflate(R.layout.layout_shimmer_item, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): LayoutShimmerItemBinding = LayoutShimmerItemBinding(
            root as ShimmerFrameLayout,
            // the root itself has id shimmer (an <include> may rename it), so reuse it as the generator does
            root
        )
    }
}
