/*
 * The gateway's error body, with a fallback text for display.
 */
package net.lordenix.payments.data.remote.response

import android.content.Context
import net.lordenix.payments.R

/** The gateway's error body. */
data class ErrorModel(val code: String?, val message: String?) {
    /**
     * A null message falls back to the generic string; an empty one is shown as is.
     */
    fun getDisplayMessage(context: Context): String =
        message ?: context.getString(R.string.str_ap_something_went_wrong)
}
