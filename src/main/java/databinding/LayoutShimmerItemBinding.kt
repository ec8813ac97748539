/*
 * Wraps one shimmer placeholder row so the home binding can reach its ShimmerFrameLayout; bind
 * throws ClassCastException unless it is passed that frame itself.
 */
package databinding

import android.view.View
import com.facebook.shimmer.ShimmerFrameLayout

/** Hand-written view binding for R.layout.layout_shimmer_item; its root (id shimmer, which an include may rename) is also [shimmer]. */
class LayoutShimmerItemBinding private constructor(
    val root: ShimmerFrameLayout,
    val shimmer: ShimmerFrameLayout
) {
    companion object {
        fun bind(root: View): LayoutShimmerItemBinding = LayoutShimmerItemBinding(root as ShimmerFrameLayout, root)
    }
}
