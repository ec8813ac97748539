/*
 * Adds one view above the message through the protected setView. It must be called before show,
 * and a second call replaces the first view.
 */
package dialogs

import android.content.Context
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView

/** A [MessageDialog] with a picture or a looping animation above its message. */
class ActionDialog(context: Context) : MessageDialog(context) {

    fun setImage(drawableRes: Int) {
        setView(ImageView(context).apply { setImageResource(drawableRes) })
    }

    fun setAnimation(rawRes: Int) {
        setView(LottieAnimationView(context).apply {
            setAnimation(rawRes)
            repeatCount = com.airbnb.lottie.LottieDrawable.INFINITE
            playAnimation()
        })
    }
}
