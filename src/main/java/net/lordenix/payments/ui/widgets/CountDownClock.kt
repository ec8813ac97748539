/*
 * A text view that counts down from a given time, redrawing on each tick and telling an optional
 * listener about ticks and the end.
 */
package net.lordenix.payments.ui.widgets

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/** Shows the time left as mm:ss, ticking every second. */
class CountDownClock(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    interface Listener {
        fun onTick()
        fun onFinished()
    }

    /**
     * Only one listener is kept; setting another replaces it, and it may be set before or after
     * start.
     */
    private var listener: Listener? = null
    private var timer: CountDownTimer? = null

    fun setCountdownListener(listener: Listener) {
        this.listener = listener
    }

    fun start(millis: Long) {
        // Stopping first means a second start replaces the running timer instead of running two at
        // once.
        stop()
        show(millis)
        // Ticks are asked for every 1000 ms, and show rounds each reported remainder to whole
        // seconds.
        timer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                show(millisUntilFinished)
                listener?.onTick()
            }

            override fun onFinish() {
                show(0)
                listener?.onFinished()
            }
        }.start()
    }

    /**
     * Cancelling does not call the listener's onFinished; with no timer it does nothing.
     */
    fun stop() {
        timer?.cancel()
        timer = null
    }

    private fun show(millis: Long) {
        // Rounds up, so 61001 ms shows 01:02 and 1 ms still shows 00:01 until onFinish shows
        // 00:00.
        val seconds = (millis + 999) / 1000
        text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
