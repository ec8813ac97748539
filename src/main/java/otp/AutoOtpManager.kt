/*
 * Construction registers an SMS-retrieved receiver and starts a consent request. When a matching
 * SMS arrives, the receiver shows the auto-OTP layout and launches the system consent intent
 * through the callback's launcher. The screen must route that launcher's result to
 * onActivityResult, which hides the layout and passes the first run of digits on. reset starts the
 * next one-shot request.
 */
package otp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import androidx.activity.result.ActivityResult
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import quarofen.PaymentConfig

/**
 * Reads a bank's OTP from an SMS with the user's consent: the device's SMS consent screen is
 * launched through the callback's launcher, and the code in the message it returns is handed on.
 */
class AutoOtpManager(
    private val context: Context,
    private val layoutAutoOtp: View,
    private val callback: AutoOtpCallback
) {
    /**
     * Matches at least CODE_LENGTH consecutive digits; the first such run is taken whole, so a
     * longer run is not cut to CODE_LENGTH.
     */
    private val codePattern = Regex("\\d{${PaymentConfig.CODE_LENGTH},}")

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras ?: return
            @Suppress("DEPRECATION")
            val status = extras.get(SmsRetriever.EXTRA_STATUS) as Status?
            @Suppress("DEPRECATION")
            val consent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
            // Only a successful status that carries a consent intent shows the layout; any other
            // status, such as a timeout, is ignored and no new request is started.
            if (status?.statusCode == CommonStatusCodes.SUCCESS && consent != null) {
                layoutAutoOtp.visibility = View.VISIBLE
                callback.getActivityResultLauncher()?.launch(consent)
            }
        }
    }

    init {
        // On the application context: nothing unregisters it, and a gone screen's launcher is null.
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // The exported flag exists from Android 13 on. Exporting lets Play services deliver the
        // broadcast, and SEND_PERMISSION limits senders to holders of that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.applicationContext.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        } else {
            context.applicationContext.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
        }
        listen()
    }

    private fun listen() {
        // A null sender asks consent for an SMS from any number; each request serves one message
        // only, hence reset.
        SmsRetriever.getClient(context).startSmsUserConsent(null)
    }

    /**
     * Hides the layout whatever the outcome; a declined consent, or a message without a long
     * enough digit run, passes nothing on.
     */
    fun onActivityResult(result: ActivityResult) {
        layoutAutoOtp.visibility = View.GONE
        if (result.resultCode != Activity.RESULT_OK) return
        val message = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
        codePattern.find(message)?.let { callback.onOtpReceived(it.value) }
    }

    /** Back to waiting for the next SMS. */
    fun reset() {
        layoutAutoOtp.visibility = View.GONE
        // Starts another consent request on the already-registered receiver; it registers no
        // second receiver.
        listen()
    }
}
