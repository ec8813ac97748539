/*
 * Implemented by the screen that owns the consent launcher; a null launcher means the consent
 * screen is not shown.
 */
package otp

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

/** The screen that [AutoOtpManager] serves: it launches the SMS consent and takes the code. */
interface AutoOtpCallback {
    fun onOtpReceived(otp: String)

    fun getActivityResultLauncher(): ActivityResultLauncher<Intent>?
}
