/*
 * Hosts the SDK's payment flow. It reads the merchant's request from the launching intent,
 * initialises dependency injection with it, and serves it and progress control to its fragments
 * through ActivityController. Fragments end the flow with finishWithReceipt or finishWithError,
 * which set the result extras and close the activity.
 */
package net.lordenix.payments.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import di.AppInjector
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.domain.interfaces.ActivityController

/**
 * The SDK's screen. A merchant app starts it for a result with [intent]; it hosts the home,
 * processing and receipt screens, and answers RESULT_OK with the receipt or RESULT_CANCELED with
 * an error code and message.
 */
class PaymentActivity : AppCompatActivity(), ActivityController {

    /**
     * Set first thing in onCreate, so calling getPaymentRequest before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var request: PaymentRequestModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing or mistyped extra makes this cast throw, so the activity must be started with
        // an intent from intent().
        @Suppress("DEPRECATION")
        request = intent.getSerializableExtra(EXTRA_PAYMENT_REQUEST) as PaymentRequestModel
        // Runs before super.onCreate, so the injector already holds the request when fragments
        // restored from saved state are recreated there.
        AppInjector.init(request)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
    }

    override fun getPaymentRequest() = request

    /**
     * Both progress methods only set visibility, so calls are not counted: one hide undoes any
     * number of shows.
     */
    override fun showProgress() {
        findViewById<View>(R.id.progress).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        findViewById<View>(R.id.progress).visibility = View.GONE
    }

    override fun finishWithReceipt(receipt: PaymentReceiptResponseModel) {
        // The receipt is Serializable, which lets it ride in the result intent under
        // EXTRA_RECEIPT.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RECEIPT, receipt))
        finish()
    }

    override fun finishWithError(code: String, message: String) {
        // The code and message go under separate extras, which the merchant app reads with the
        // keys below.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR_CODE, code).putExtra(EXTRA_ERROR_MESSAGE, message))
        finish()
    }

    /**
     * Extra keys shared by the launching merchant app and this activity; both sides must use the
     * same strings.
     */
    companion object {
        const val EXTRA_PAYMENT_REQUEST = "net.lordenix.payments.PAYMENT_REQUEST"
        const val EXTRA_RECEIPT = "net.lordenix.payments.RECEIPT"
        const val EXTRA_ERROR_CODE = "net.lordenix.payments.ERROR_CODE"
        const val EXTRA_ERROR_MESSAGE = "net.lordenix.payments.ERROR_MESSAGE"

        /** The intent that a merchant app starts for a result to take [request]. */
        fun intent(context: Context, request: PaymentRequestModel): Intent =
            Intent(context, PaymentActivity::class.java).putExtra(EXTRA_PAYMENT_REQUEST, request)
    }
}
