/*
 * Binds the processing screen, whose FrameLayout root holds sibling panels. A plain processing
 * panel, a UPI panel with its countdown clock, and a web view panel with its info lines and close
 * icon can each be shown or hidden on their own.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.lordenix.payments.R
import net.lordenix.payments.ui.widgets.CountDownClock

/** Hand-written view binding for R.layout.fragment_waiting. */
class FragmentWaitingBinding private constructor(
    val root: FrameLayout,
    val layoutProcessing: LinearLayout,
    val tvStatusMessage: TextView,
    val layoutUpi: LinearLayout,
    val tvUpiMessage: TextView,
    val countDownClock: CountDownClock,
    val layoutWebView: FrameLayout,
    val webView: WebView,
    val layoutAutoOtp: TextView,
    val layoutInfo: TextView,
    val layoutInfoSecondary: TextView,
    val ivClose: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentWaitingBinding {
            // Inflating with attach true would make the inflater return parent, and the cast to
            // FrameLayout would fail, so the root is added by hand after inflating. A null parent
            // leaves it detached.
            val root = inflater.inflate(R.layout.fragment_waiting, parent, false) as FrameLayout
            if (attachToParent) parent?.addView(root)
            return FragmentWaitingBinding(
                root,
                root.findViewById(R.id.layoutProcessing),
                root.findViewById(R.id.tvStatusMessage),
                root.findViewById(R.id.layoutUpi),
                root.findViewById(R.id.tvUpiMessage),
                root.findViewById(R.id.countDownClock),
                root.findViewById(R.id.layoutWebView),
                root.findViewById(R.id.webView),
                root.findViewById(R.id.layoutAutoOtp),
                root.findViewById(R.id.layoutInfo),
                root.findViewById(R.id.layoutInfoSecondary),
                root.findViewById(R.id.ivClose)
            )
        }
    }
}
