/*
 * Gives the two payment screens one base that reaches the host through activityController and
 * keeps settings, SDK config and payment config in the repository of the current AppInjector
 * component, so these values outlive any one fragment. It also turns a view model's LiveData into
 * snackbars, progress changes and analytics logs. The observe helpers bind to viewLifecycleOwner,
 * so they must be called once the view exists, from onViewCreated or later. The open no-op hooks
 * let shared code call processing steps that only an overriding screen carries out.
 */
package base

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import config.AppConfig
import di.AppInjector
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.ErrorModel
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.data.remote.response.SdkEndPointsResponseModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.domain.interfaces.ActivityController
import quarofen.Analytics

/**
 * What both payment screens share: the host activity, the session saved between them, the error
 * observers, and the steps that the processing screen overrides.
 */
abstract class BaseFragment : Fragment() {

    abstract val activityController: ActivityController

    /**
     * Looked up on every access, so it always uses the component from the latest AppInjector.init;
     * reading it before init throws.
     */
    private val session get() = AppInjector.component().repository

    abstract fun showSnackbar(message: String)

    /** Records the event and ends the payment with its code, back to the merchant app. */
    fun trackEvent(code: String, message: String) {
        Analytics.logEvent(code, message)
        activityController.finishWithError(code, message)
    }

    fun getPaymentRequest(): PaymentRequestModel = activityController.getPaymentRequest()

    fun saveMerchantSetting(settings: SettingResponseModel) {
        session.merchantSettings = settings
    }

    fun saveSdkConfig(config: SdkEndPointsResponseModel) {
        session.sdkConfig = config
    }

    fun getMerchantSettings() = session.merchantSettings

    fun getSdkConfig() = session.sdkConfig

    /**
     * Null is ignored, which keeps any settings saved earlier instead of clearing them.
     */
    fun setMerchantSettings(settings: SettingResponseModel?) {
        settings?.let { saveMerchantSetting(it) }
    }

    /**
     * As with settings, null leaves the saved config in place.
     */
    fun setSdkConfig(config: SdkEndPointsResponseModel?) {
        config?.let { saveSdkConfig(it) }
    }

    fun setPaymentConfig(config: PaymentRequestModel) {
        session.paymentConfig = config
    }

    fun paymentConfig() = session.paymentConfig

    fun observeMessage(liveData: LiveData<String?>) {
        liveData.observe(viewLifecycleOwner) { message -> message?.let { showSnackbar(it) } }
    }

    fun observeState(liveData: LiveData<Boolean?>) {
        // Only true shows progress; false and null both hide it, so resetting the value to null
        // never leaves the spinner up.
        liveData.observe(viewLifecycleOwner) { loading ->
            if (loading == true) activityController.showProgress() else hideProgress()
        }
    }

    fun observeNetworkException(liveData: LiveData<Throwable?>) {
        // Network failures are only logged here and never shown; text meant for the user comes
        // through observeMessage.
        liveData.observe(viewLifecycleOwner) { exception ->
            exception?.let { Analytics.log("NetworkException", it.toString()) }
        }
    }

    fun observeApiError(liveData: LiveData<ErrorModel?>) {
        liveData.observe(viewLifecycleOwner) { error ->
            error?.let { Analytics.log("ApiError", "${it.code}: ${it.message}") }
        }
    }

    fun hideProgress() = activityController.hideProgress()

    fun displayError(message: String) = showSnackbar(message)

    /** Restores the saved SDK config into AppConfig, which the screens' theming reads. */
    fun initialize() {
        // Does nothing when no config has been saved yet, so AppConfig keeps whatever it held
        // before.
        getSdkConfig()?.let { AppConfig.setSdkConfig(it) }
    }

    /** The receipt goes back through the host activity to the merchant app. */
    fun onReceiptReady(receipt: PaymentReceiptResponseModel) = activityController.finishWithReceipt(receipt)

    open fun getActivityResultLauncher(): ActivityResultLauncher<Intent>? = null

    open fun showProcessingState() {}

    open fun submitEncryptedRequest() {}

    open fun fetchPaymentReceipt(transactionId: String, onCompletion: (PaymentReceiptResponseModel?) -> Unit) {}

    open fun stopCountdown() {}

    open fun clearWebData(onCompletion: () -> Unit) {}

    open fun hideViews() {}

    open fun showCancelDialog() {}

    open fun loadSdkConfig() {}
}
