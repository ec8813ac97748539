/*
 * Collects all settings on an AlertDialog.Builder and creates the dialog only in show, so every
 * setter must be called before show; later calls change nothing on screen.
 */
package dialogs

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog

/** A title, a message and up to two buttons, each handed this dialog when clicked. */
open class MessageDialog(protected val context: Context) {

    private val builder = AlertDialog.Builder(context)
    /**
     * Null until show runs, so dismissing earlier does nothing; each show builds a new dialog, and
     * only the latest one is kept here.
     */
    private var dialog: AlertDialog? = null

    fun setTitle(title: String) {
        builder.setTitle(title)
    }

    fun setMessage(message: String) {
        builder.setMessage(message)
    }

    fun setCancelable(cancelable: Boolean) {
        builder.setCancelable(cancelable)
    }

    fun setPositiveButton(text: String, onClick: (MessageDialog) -> Unit) {
        builder.setPositiveButton(text) { _, _ -> onClick(this) }
    }

    fun setNegativeButton(text: String, onClick: (MessageDialog) -> Unit) {
        builder.setNegativeButton(text) { _, _ -> onClick(this) }
    }

    protected fun setView(view: View) {
        builder.setView(view)
    }

    fun show() {
        dialog = builder.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
