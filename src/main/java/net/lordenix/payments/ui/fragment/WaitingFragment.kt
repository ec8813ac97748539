/*
 * Runs the screen shown while a payment is in progress. Setup reads the configuration and
 * navigation arguments, then encrypts the tender data and submits the payment. The response is
 * routed by process method. Redirect responses load a page in a WebView inside a sliding layer.
 * When that page navigates to a configured allowed or redirect URL, the layer slides away and
 * polling begins. Each poll fetches the receipt five seconds after the previous result, polls
 * again on a posted status, counts failures up to a limit, and ends in a success, failure or
 * order-id dialog. The UPI path also starts a countdown whose expiry switches the next poll to the
 * order-id dialog.
 */
package net.lordenix.payments.ui.fragment

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import databinding.FragmentFailureDialogBinding
import databinding.FragmentOrderIdDialogBinding
import databinding.FragmentSuccessDialogBinding
import databinding.FragmentWaitingBinding
import java.io.File
import java.net.URLEncoder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentReceiptRequestModel
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.request.UpdateUpiStatusRequestModel
import net.lordenix.payments.data.remote.response.ErrorModel
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.data.remote.response.PaymentResponseModel
import net.lordenix.payments.data.remote.response.SdkEndPointsResponseModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.data.remote.response.TransactionStatusResponseModel
import net.lordenix.payments.domain.enums.PaymentStatus
import net.lordenix.payments.domain.enums.ProcessMethod
import net.lordenix.payments.domain.enums.SourceType
import net.lordenix.payments.ui.widgets.CountDownClock
import org.json.JSONObject
import viewmodel.PaymentViewModel
import config.AppConfig
import otp.AutoOtpCallback
import otp.AutoOtpManager
import dialogs.MessageDialog
import di.AppInjector
import net.lordenix.payments.domain.interfaces.ActivityController
import quarofen.Analytics
import quarofen.CustomFieldsMapper
import quarofen.PaymentConfig
import quarofen.PaymentHelper
import base.BaseFragment
import network.ApiResult

/**
 * Processing screen.
 * Loads redirect pages for NetBanking, Wallets and redirect card payments, and polls the payment status.
 */
class WaitingFragment : BaseFragment() , AutoOtpCallback {

    /**
     * Set in onCreateView before setupViews runs, so every method reached from setup can use it.
     * Methods that run later, such as onDestroy, also read it.
     */
    private lateinit var binding: FragmentWaitingBinding

    // Core payment inputs.
    private lateinit var processMethod: ProcessMethod
    private lateinit var grossAmount: String
    /**
     * Null only when the arguments carry no request; validatePaymentRequest shows a dialog in that
     * case and stops, so later code uses !!. submitEncryptedRequest replaces encryptedTenderInfo
     * on this same object, so that step must run once per request.
     */
    private var paymentRequest: PaymentRequestModel? = null

    // Payment status and retry state.
    private var orderIdMode = false
    /**
     * Counts failed polls for the whole life of the fragment and is never reset. A poll that
     * returns a posted status does not add to it.
     */
    private var transactionStatusFailureCounter = 0
    /**
     * Assigned only when the settings lookup returns non-null; showProcessingState checks
     * isInitialized before anything reads it.
     */
    private lateinit var merchantSettingNonNull: SettingResponseModel
    /**
     * Assigned only when the SDK config lookup returns non-null; the URLs for payment and receipt
     * calls come from here.
     */
    private lateinit var sdkConfigNonNull: SdkEndPointsResponseModel

    // Auto OTP helper for the redirect page.
    private lateinit var autoOtpManager: AutoOtpManager

    /**
     * Registered as a field initializer because AndroidX requires registration before the fragment
     * reaches the CREATED state. Set to null in onDestroyView, so getActivityResultLauncher
     * returns null after the view is gone.
     */
    private var activityResultLauncher: ActivityResultLauncher<Intent>? =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Results arrive only after a launch, which happens after setupViews has created
            // autoOtpManager, so the lateinit is set by then.
            autoOtpManager.onActivityResult(it)
        }

    /**
     * Filled by the injector call in onCreate; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: PaymentViewModel

    /**
     * Resolved on first use by casting the host activity; a host that does not implement
     * ActivityController makes that first access throw ClassCastException.
     */
    override val activityController: ActivityController by lazy {
        requireActivity() as ActivityController
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so viewModel is set before any later lifecycle
        // step reads it.
        AppInjector.component().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must exist before setupViews, because every setup step touches views through
        // it.
        binding = FragmentWaitingBinding.inflate(layoutInflater, container, false)

        setupViews()

        return binding.root
    }

    /**
     * Order matters. The config and settings fields are loaded and the arguments are read before
     * showProcessingState, which reads processMethod and both lateinit fields. autoOtpManager is
     * also built first so an activity result can reach it.
     */
    private fun setupViews() {

        initialize()

        // Theme setup.
        applyHeaderTheme()

        // Config setup.
        loadSdkConfig()
        // If either lookup returns null only a dialog is shown. The matching lateinit field stays
        // unset, and showProcessingState then submits nothing.
        loadMerchantSettings()
        setMerchantSettings(viewModel.merchantSettings())
        setSdkConfig(viewModel.sdkConfig())
        setPaymentConfig(viewModel.paymentConfig())

        // Other helpers initialization.
        setupBackPress()
        // Warms the image cache early so the receipt screen can show its images without waiting.
        preloadReceiptImages()
        autoOtpManager = AutoOtpManager(requireContext(), binding.layoutAutoOtp, this)

        // processMethod is lateinit and read by showProcessingState. Assigning it here, before
        // that call, avoids an uninitialized access.
        val args = WaitingFragmentArgs.fromBundle(requireArguments())
        grossAmount = args.grossAmount
        paymentRequest = args.paymentRequest
        processMethod = args.processMethod

        // The close icon and the system back button both lead to the same cancel confirmation.
        binding.ivClose.setOnClickListener { showCancelDialog() }

        showProcessingState()
    }

    /**
     * Without a theme palette the layer keeps its layout background.
     */
    private fun applyHeaderTheme() {
        val palette = AppConfig.themeColors() ?: return
        binding.layoutWebView.setBackgroundColor(palette.headerColor())
    }

    override fun showProcessingState() {

        // Chooses which layer to show and whether to submit at all. Card-not-present, NetBanking
        // and Wallets show the processing layer. UPI shows its own layer and starts the countdown.
        // Any other method falls to the unsupported-method dialog.
        val isDesiredProcessMethod = when (processMethod) {
            ProcessMethod.NetBanking, ProcessMethod.CardNotPresent, ProcessMethod.Wallets -> {
                binding.layoutProcessing.visibility = View.VISIBLE
                true
            }
            ProcessMethod.UPI -> {
                showPreferredUpiText()
                binding.layoutUpi.visibility = View.VISIBLE
                true
            }
            else -> false
        }

        if (isDesiredProcessMethod) {
            // Launched in the view's lifecycle scope, so the one-second wait and the submission
            // are cancelled if the view is destroyed first.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                delay(1000)

                if (::sdkConfigNonNull.isInitialized && ::merchantSettingNonNull.isInitialized) validatePaymentRequest()
            }
        } else {
            val dialog = MessageDialog(requireContext())
            dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                it.dismiss()
                trackEvent("APE0012", getString(R.string.str_ap_unsupported_payment_method))
            }
            dialog.show()
        }
    }

    private fun showPreferredUpiText() {

        binding.tvUpiMessage.text = resources.getString(R.string.str_ap_open_preferred_upi)

        startCountdown()
    }

    /**
     * The only place where a null request is caught. Every later use of paymentRequest relies on
     * this check with !!.
     */
    private fun validatePaymentRequest() {

        if (paymentRequest == null) {
            val dialog = MessageDialog(requireContext())
            dialog.setMessage(getString(R.string.str_ap_invalid_payment_request))
            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                it.dismiss()
                trackEvent("APE0014", getString(R.string.str_ap_invalid_payment_request))
            }
            dialog.show()
        } else {
            submitEncryptedRequest()
        }
    }

    override fun submitEncryptedRequest() {
        // Encryption runs on the IO dispatcher, off the main thread. Switching back to Main before
        // observing is required, because LiveData.observe must be called on the main thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {

            // The plaintext tender info is turned into bytes and encrypted with the merchant key.
            // The result is written back into the same field, so the request now carries
            // ciphertext.
            paymentRequest!!.encryptedTenderInfo =
                PaymentHelper.encrypt(
                    paymentRequest!!.encryptedTenderInfo.toByteArray(), merchantSettingNonNull.merchant.key)

            val customFields = AppConfig.customFields()
            // Custom fields are attached only when the feature is enabled and a non-null set
            // exists; otherwise the request keeps whatever customFields it had.
            if (AppConfig.isCustomFieldsEnabled() && customFields != null) {
                paymentRequest!!.customFields =
                    CustomFieldsMapper.map(customFields)
            }

            withContext(Dispatchers.Main) {
                viewModel.clear()
                viewModel.fetchPayment(sdkConfigNonNull.urls.payment, paymentRequest!!).observe(
                    viewLifecycleOwner
                ) {
                    // Both error kinds end in the same dialog. An API error shows the server's
                    // message, while a network error uses a generic technical-issues text, and
                    // neither case polls.
                    when (it) {
                        is ApiResult.ApiError -> {
                            showErrorDialog(it.errorModel)
                        }
                        is ApiResult.NetworkError -> {
                            showErrorDialog(ErrorModel(null, getString(R.string.str_ap_we_are_facing_technical_issues)))
                        }
                        is ApiResult.Success -> {
                            handlePaymentResponse(it.data)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the error model's display message; confirming only dismisses the dialog and tracks the
     * event.
     */
    private fun showErrorDialog(errorModel: ErrorModel) {
        val dialog = MessageDialog(requireContext())
        dialog.setTitle(getString(R.string.str_ap_something_went_wrong))
        dialog.setMessage(errorModel.getDisplayMessage(requireContext()))
        dialog.setCancelable(false)
        dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
            it.dismiss()
            trackEvent("APE0009", getString(R.string.str_ap_something_went_wrong))
        }
        dialog.show()
    }

    /**
     * NetBanking and Wallets always redirect. Card-not-present redirects only when the response
     * says so. UPI needs no page and goes straight to polling.
     */
    private fun handlePaymentResponse(paymentResponse: PaymentResponseModel) {
        when (processMethod) {
            ProcessMethod.NetBanking, ProcessMethod.Wallets -> loadRedirectPage(
                paymentResponse)
            ProcessMethod.CardNotPresent -> handleNonRedirectResponse(paymentResponse)
            ProcessMethod.UPI -> showPaymentStatus(paymentResponse)
            else -> {
                val dialog = MessageDialog(requireContext())
                dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
                dialog.setCancelable(false)
                dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                    it.dismiss()
                    trackEvent("APE0012", getString(R.string.str_ap_unsupported_payment_method))
                }
                dialog.show()
            }
        }
    }

    /**
     * When no redirect is needed, the status text and close-icon color are set to match the state
     * that follows hiding the web layer, and polling starts.
     */
    private fun handleNonRedirectResponse(paymentResponse: PaymentResponseModel) {
        if (paymentResponse.isRedirect) {
            loadRedirectPage(paymentResponse)
        }
        else {
            binding.tvStatusMessage.text = getString(R.string.str_ap_processing_payment)

            binding.ivClose.setColorFilter(Color.WHITE)

            showPaymentStatus(paymentResponse)
        }
    }

    /**
     * The lint suppression covers enabling JavaScript. The redirect page needs it, and so does the
     * OTP autofill, which runs scripts in this WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadRedirectPage(paymentResponse: PaymentResponseModel) {

        binding.webView.apply {

            settings.javaScriptEnabled = true

            settings.builtInZoomControls = true

            settings.useWideViewPort = true

            settings.domStorageEnabled = true

            settings.loadWithOverviewMode = true

            // The page is never served from cache, so each payment loads a fresh redirect page.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE

            webViewClient = object : WebViewClient() {

                // Belongs to this client instance, so each call to loadRedirectPage starts with a
                // fresh flag.
                private var urlHandled = false
                // Used on API 24 and later. Returning true stops the WebView from loading the
                // matched URL. The slide-out then runs, and polling starts once it ends.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // A null request gives the string "null", which matches no list entry.
                    // Matching is by exact string, so a URL with extra query parameters does not
                    // count.
                    val url = request?.url.toString()
                    // urlHandled gates allowed and redirect URLs alike, so the status check is
                    // scheduled only the first time either is hit.
                    return if ((PaymentHelper.allowedUrls().contains(url) || PaymentHelper.redirectUrls().contains(
                            url)) && !urlHandled) {
                        toggleLoadingOverlay(false) {

                            showPaymentStatus(paymentResponse)

                        }

                        urlHandled = true

                        true
                    }
                    else
                    {
                        false
                    }
                }

                // Used by WebView versions that call the older String overload; the logic is the
                // same as the request-based overload above.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return if ((PaymentHelper.allowedUrls().contains(url) || PaymentHelper.redirectUrls().contains(
                            url)) && !urlHandled) {
                        toggleLoadingOverlay(false) {

                            showPaymentStatus(paymentResponse)

                        }
                        urlHandled = true

                        true
                    } else {
                        false
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                }
            }

            setInitialScale(1)
            // Loading starts before the layer slides in, so the page can load while the animation
            // runs.
            loadUrl(buildRedirectUrl(paymentResponse))
        }

        toggleLoadingOverlay(true) {
        }
    }

    /**
     * Every supported method goes through the same scheduled poll; the other branch only guards
     * against methods the screen does not handle.
     */
    private fun showPaymentStatus(paymentResponse: PaymentResponseModel) {
        when (processMethod) {
            ProcessMethod.NetBanking, ProcessMethod.CardNotPresent, ProcessMethod.UPI, ProcessMethod.Wallets -> {
                scheduleStatusCheck(paymentResponse)
            }
            else -> {
                val dialog = MessageDialog(requireContext())
                dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
                dialog.setCancelable(false)
                dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                    it.dismiss()
                    trackEvent("APE0012", getString(R.string.str_ap_unsupported_payment_method))
                }
                dialog.show()
            }
        }
    }

    private fun observeUpiStatus(paymentResponse: PaymentResponseModel) {
        val statusUrl = PaymentHelper.buildUpiStatusUrl(
            merchantSettingNonNull.merchant.merchantId,
            paymentResponse.paymentId
        )

        viewModel.clear()
        viewModel.getTransactionStatus(statusUrl).observe(viewLifecycleOwner) { result ->
            Analytics.log("WaitingFragment Status:", result.toString())

            when (result) {
                is ApiResult.NetworkError -> {
                    Analytics.log("FragmentWaiting: TransactionStatusError", result.exception.message.toString())

                    handleStatusFailure(paymentResponse)
                }
                is ApiResult.ApiError -> {
                    Analytics.log("FragmentWaiting: TransactionStatusError", result.errorModel.getDisplayMessage(requireContext()))

                    handleStatusFailure(paymentResponse)
                }
                is ApiResult.Success -> {
                    handleTransactionStatus(paymentResponse, result.data)
                }
            }
        }
    }

    /**
     * Once the countdown has expired, the order-id dialog replaces any further polling. Otherwise
     * a receipt fetch runs five seconds later. The wait happens on IO, and the fetch is moved to
     * Main because it observes LiveData.
     */
    private fun scheduleStatusCheck(paymentResponse: PaymentResponseModel) {
        if (orderIdMode) {
            showOrderIdDialog(paymentRequest!!.orderId)
        }
        else {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                delay(5000)

                withContext(Dispatchers.Main) {
                    // The payment id from the submit response serves as the transaction id of the
                    // receipt request.
                    fetchPaymentReceipt(paymentResponse.paymentId) {
                        handleReceiptResult(paymentResponse, it)
                    }
                }
            }
        }
    }

    /**
     * Builds the receipt request from the configured request type, the merchant token and the
     * given id. notifyReceiptResult turns the result into a nullable receipt for the callback.
     */
    override fun fetchPaymentReceipt(
        transactionId: String,
        onCompletion: (PaymentReceiptResponseModel?) -> Unit
    ) {
        val request =
            PaymentReceiptRequestModel(paymentConfig().requestType.code(), merchantSettingNonNull.merchant.token, transactionId)

        viewModel.clear()
        viewModel.fetchReceipt(sdkConfigNonNull.urls.paymentReceipt, request).observe(
            viewLifecycleOwner
        ) {
            notifyReceiptResult(onCompletion, it)
        }
    }

    /**
     * Re-polls while the count stays below PaymentConfig.MAX_RETRIES. For example, with a limit of
     * 3, the first and second failures poll again, and the third shows the transaction-failed
     * dialog and stops.
     */
    private fun handleStatusFailure(paymentResponse: PaymentResponseModel) {
        transactionStatusFailureCounter += 1
        Analytics.log("FragmentWaiting: TransactionStatusFailureCounter", transactionStatusFailureCounter.toString())

        if (transactionStatusFailureCounter < PaymentConfig.MAX_RETRIES) {
            showPaymentStatus(paymentResponse)
        } else {
            val dialog = MessageDialog(requireContext())
            dialog.setTitle(getString(R.string.str_ap_transaction_failed))
            dialog.setMessage(getString(R.string.str_ap_having_trouble_processing_request_now))
            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                it.dismiss()
                trackEvent("APE0016", getString(R.string.str_ap_having_trouble_processing_request_now))
            }
            dialog.show()
        }
    }

    /**
     * Branches on the receipt status code. A null receipt counts as a failure. Posted polls again
     * without touching the counter. Authorized opens the success dialog, and Failed opens the
     * failure dialog. Any other code ends polling with no dialog.
     */
    private fun handleReceiptResult(
        paymentResponse: PaymentResponseModel,
        paymentReceiptResult: PaymentReceiptResponseModel?
    ) {
        if (paymentReceiptResult == null) {
            Analytics.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt null.")

            handleStatusFailure(paymentResponse)
        } else if (paymentReceiptResult.transactionStatus == PaymentStatus.Posted.code) {
            Analytics.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status posted.")

            showPaymentStatus(paymentResponse)
        } else if (paymentReceiptResult.transactionStatus == PaymentStatus.Authorized.code) {
            Analytics.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status authorized.")

            // The id shown comes from the receipt, not from the payment response.
            handleSuccessReceipt(paymentReceiptResult.transactionId, paymentReceiptResult)
        } else if (paymentReceiptResult.transactionStatus == PaymentStatus.Failed.code) {
            Analytics.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status failed.")

            // The receipt's reasonMessage may be null; the failure dialog then shows a generic
            // text.
            handleFailedReceipt(
                paymentReceiptResult.transactionId,
                paymentReceiptResult.reasonMessage,
                paymentReceiptResult
            )
        }
    }

    private fun handleTransactionStatus(
        paymentResponse: PaymentResponseModel,
        transactionStatus: TransactionStatusResponseModel?
    ) {
        if (transactionStatus == null) {
            Analytics.log("FragmentWaiting: TransactionStatusError", "Transaction Status null.")

            handleStatusFailure(paymentResponse)
        } else if (transactionStatus.transactionStatus == PaymentStatus.Posted.code) {
            Analytics.log("FragmentWaiting: TransactionStatusError", "Payment receipt status posted.")

            showPaymentStatus(paymentResponse)
        } else if (transactionStatus.transactionStatus == PaymentStatus.Authorized.code) {
            Analytics.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status authorized.")

            fetchPaymentReceipt(paymentResponse.paymentId) {
                handleSuccessReceipt(transactionStatus.transactionId, it)
            }
        } else if (transactionStatus.transactionStatus == PaymentStatus.Failed.code) {
            Analytics.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status failed.")

            fetchPaymentReceipt(paymentResponse.paymentId) {
                handleFailedReceipt(
                    transactionStatus.transactionId,
                    transactionStatus.transactionResult.reasonMessage,
                    it
                )
            }
        }
    }

    /**
     * The success dialog appears only for the four supported methods; any other method gets the
     * unsupported-method dialog.
     */
    private fun handleSuccessReceipt(transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        when (processMethod) {
            ProcessMethod.NetBanking, ProcessMethod.CardNotPresent, ProcessMethod.UPI, ProcessMethod.Wallets -> {

                showSuccessDialog(transactionId, paymentReceipt)
            }
            else -> {
                val dialog = MessageDialog(requireContext())
                dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
                dialog.setCancelable(false)
                dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                    it.dismiss()
                    trackEvent("APE0012", getString(R.string.str_ap_unsupported_payment_method))
                }
                dialog.show()
            }
        }
    }

    /**
     * Routes like handleSuccessReceipt, passing the failure reason through to the dialog.
     */
    private fun handleFailedReceipt(transactionId: String, failureReason: String?, paymentReceipt: PaymentReceiptResponseModel?) {
        when (processMethod) {
            ProcessMethod.NetBanking, ProcessMethod.CardNotPresent, ProcessMethod.UPI, ProcessMethod.Wallets -> {
                showFailureDialog(transactionId, failureReason, paymentReceipt)
            }
            else -> {
                val dialog = MessageDialog(requireContext())
                dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
                dialog.setCancelable(false)
                dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                    it.dismiss()
                    trackEvent("APE0012", getString(R.string.str_ap_unsupported_payment_method))
                }
                dialog.show()
            }
        }
    }

    private fun requestUpiStatusUpdate(paymentId: String, paymentResponse: PaymentResponseModel) {
        val request = UpdateUpiStatusRequestModel(merchantSettingNonNull.merchant.merchantId, paymentId)

        viewModel.fetchUpiStatus(sdkConfigNonNull.urls.updateStatus, request).observe(
            viewLifecycleOwner
        ) {
            showPaymentStatus(paymentResponse)
        }
    }

    /**
     * Called from onDestroy, so the clock stops when the fragment goes away.
     */
    override fun stopCountdown() {
        binding.countDownClock.stop()
    }

    /**
     * Slides the web layer in or out over 250 ms. The callback runs from onTransitionEnd, so work
     * chained to it waits until the animation finishes.
     */
    private fun toggleLoadingOverlay(show: Boolean, onAnimationCompleted: () -> Unit) {

        val transition = Slide(Gravity.BOTTOM).apply {
            duration = 250
            addTarget(binding.layoutWebView)
        }.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {}

            override fun onTransitionEnd(transition: Transition) {
                onAnimationCompleted()
            }

            override fun onTransitionCancel(transition: Transition) {}

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}
        })

        // Starts recording the layout first, so the visibility changes below are animated rather
        // than applied at once.
        TransitionManager.beginDelayedTransition(binding.root, transition)

        if (show) {
            // Black is the default close-icon tint on the web layer; a theme palette replaces it
            // with the accent color.
            binding.ivClose.setColorFilter(Color.BLACK)

            binding.layoutWebView.visibility = View.VISIBLE

            AppConfig.themeColors()?.let {
                binding.ivClose.setColorFilter(it.accentColor())
            }
        } else {
            // Hiding the layer also wipes cookies, storage and caches, so the next payment's page
            // starts without this session's data.
            clearWebData {}
            binding.tvStatusMessage.text = getString(R.string.str_ap_processing_payment)
            binding.ivClose.setColorFilter(Color.WHITE)

            binding.layoutWebView.visibility = View.GONE
        }
    }

    /**
     * Clears the WebView's own caches, form data, history and SSL choices, then all web storage
     * and cookies. It also deletes the app's cache directory and the WebView data folder inside
     * the app data directory.
     */
    override fun clearWebData(onCompletion: () -> Unit) {

        binding.webView.clearCache(true)

        binding.webView.clearFormData()

        binding.webView.clearHistory()

        binding.webView.clearSslPreferences()

        WebStorage.getInstance().deleteAllData()

        CookieManager.getInstance().removeAllCookies(null)
        // Flush writes the cookie removal to storage before the session cookies are removed as
        // well.
        CookieManager.getInstance().flush()

        CookieManager.getInstance().removeSessionCookies(null)

        requireContext().cacheDir.deleteRecursively()

        try {
            // API 33 added the PackageInfoFlags overload of getPackageInfo; older versions use the
            // int-flag form, which is deprecated on newer levels.
            val dataDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val flags = PackageManager.PackageInfoFlags.of(0L)
                requireContext().packageManager.getPackageInfo(requireContext().packageName, flags).applicationInfo!!.dataDir
            } else {
                @Suppress("DEPRECATION")
                requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).applicationInfo!!.dataDir
            }
            val webviewDir = File("$dataDir/app_webview/")
            deleteDirectory(webviewDir)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        onCompletion.invoke()
    }

    /**
     * Deletes depth-first, because a directory can be removed only once it is empty. The result is
     * whether the top path itself was deleted. It is false when the path does not exist, when a
     * child could not be removed, or when listFiles returns null.
     */
    private fun deleteDirectory(path: File): Boolean {
        if (path.exists()) {
            // A null listing, which happens for a plain file or an unreadable directory, returns
            // false and deletes nothing.
            val files = path.listFiles() ?: return false
            for (file in files) {
                if (file.isDirectory) {
                    deleteDirectory(file)
                } else {
                    if (file.delete()) {
                        Analytics.log("Deleted ", "successfully")
                    }
                }
            }
        }
        return path.delete()
    }

    private fun showSuccessDialog(transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        val alertDialog = AlertDialog.Builder(requireContext()).create()

        // The receipt's captured amount is preferred. With no receipt or no tender info, the
        // amount from the navigation arguments is parsed instead; for example "150.00" becomes
        // 150.0 before formatting.
        val captureAmount = if (paymentReceipt == null || paymentReceipt.tenderInfo == null) {
            grossAmount.toDouble()
        } else {
            paymentReceipt.tenderInfo!!.captureAmount
        }

        val message =
            String.format(resources.getString(R.string.str_ap_success_payment_desc), PaymentHelper.formatAmount(captureAmount, merchantSettingNonNull), merchantSettingNonNull.merchant.name)

        val dialogBinding = FragmentSuccessDialogBinding.inflate(LayoutInflater.from(requireContext()))

        // With no theme palette, the button and link keep their layout colors.
        if (AppConfig.themeColors() != null) {

            val themeColors = AppConfig.themeColors()!!

            dialogBinding.btnDone.backgroundTintList = ColorStateList.valueOf(
                themeColors.headerColor())

            dialogBinding.tvViewReceipt.setTextColor(themeColors.headerColor())

        }

        dialogBinding.tvMessage.text = message
        // A 20-character id shows its first 14 characters followed by "..."; a shorter id shows
        // whole, followed by "...".
        dialogBinding.tvTransactionId.text =
            String.format(getString(R.string.str_format_ap_string_string), transactionId.take(PaymentConfig.TOKEN_LENGTH), "...")

        // On success the copy action uses receiptTransactionId; the failure dialog uses receiptId
        // instead.
        dialogBinding.ivCopy.setOnClickListener {
            copyTransactionIdFromReceipt(paymentReceipt, transactionId)
        }

        // Done dismisses and then hands the receipt on, fetching it first if this dialog was built
        // without one.
        dialogBinding.btnDone.setOnClickListener {
            dismissAndRetryReceipt(alertDialog, transactionId, paymentReceipt)
        }

        // When receipts are turned off, the link is hidden and has no click listener.
        if (paymentConfig().showReceipt) {
            dialogBinding.tvViewReceipt.setOnClickListener {
                dismissAndOpenReceipt(transactionId, paymentReceipt, alertDialog)
            }
        }
        else {
            dialogBinding.tvViewReceipt.visibility = View.GONE
        }

        alertDialog.setView(dialogBinding.root)
        alertDialog.setCancelable(false)

        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.window?.setWindowAnimations(R.style.CustomAlertDialogTheme)

        // The processing, web and UPI layers turn invisible once the dialog is showing, so only
        // the dialog remains.
        alertDialog.setOnShowListener {

            hideViews()

        }

        alertDialog.window?.let {
            PaymentHelper.styleWindow(it)
        }

        alertDialog.show()
    }

    /**
     * Shown instead of a poll after the UPI countdown ends. The screen shows a masked order id,
     * while copying puts the full id on the clipboard.
     */
    private fun showOrderIdDialog(orderID: String) {
        val alertDialog = AlertDialog.Builder(requireContext()).create()

        val dialogBinding = FragmentOrderIdDialogBinding.inflate(LayoutInflater.from(requireContext()))

        dialogBinding.tvOrderId.text = PaymentHelper.maskId(orderID, PaymentConfig.TOKEN_LENGTH)

        dialogBinding.ivCopy.setOnClickListener {
            copyOrderId(orderID)
        }

        // Done dismisses the dialog and tracks the unsupported-method event.
        dialogBinding.btnDone.setOnClickListener {
            dismissUnsupportedDialog(alertDialog)
        }

        alertDialog.setView(dialogBinding.root)
        alertDialog.setCancelable(false)

        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.window?.setWindowAnimations(R.style.CustomAlertDialogTheme)

        alertDialog.setOnShowListener {
            hideViews()
        }

        // Dismissing this dialog shows the info layouts.
        alertDialog.setOnDismissListener {
            showViews()
        }

        alertDialog.window?.let {
            PaymentHelper.styleWindow(it)
        }

        alertDialog.show()
    }

    /**
     * A receipt already in hand goes straight to onReceiptReady. Otherwise one fetch is made, and
     * a null result leaves the screen with no further action.
     */
    private fun handleReceiptFallback(transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        if (paymentReceipt != null) {
            onReceiptReady(paymentReceipt)
        } else {
            fetchPaymentReceipt(transactionId) {
                if (it != null) {
                    onReceiptReady(it)
                }
            }
        }
    }

    private fun showErrorMessage(message: String) {
        displayError(message)
    }

    /**
     * Goes to the receipt screen with the receipt, fetching it first when it is missing. If that
     * fetch returns null, nothing happens.
     */
    private fun navigateToReceipt(transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        if (paymentReceipt != null) {
            findNavController().navigate(
                WaitingFragmentDirections.toReceipt(
                    paymentReceipt
                )
            )
        } else {
            fetchPaymentReceipt(transactionId) {
                if (it != null) {
                    findNavController().navigate(
                        WaitingFragmentDirections.toReceipt(
                            it
                        )
                    )
                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the layers' space, so the layout does not shift behind the
     * dialog.
     */
    override fun hideViews() {
        binding.layoutProcessing.visibility = View.INVISIBLE
        binding.layoutWebView.visibility = View.INVISIBLE
        binding.layoutUpi.visibility = View.INVISIBLE
    }

    private fun showViews() {
        binding.layoutInfo.visibility = View.VISIBLE
        binding.layoutInfoSecondary.visibility = View.VISIBLE
    }

    /**
     * Built like the success dialog. It masks the transaction id, shows the failure reason or a
     * generic text, and Done passes that reason on to displayError.
     */
    private fun showFailureDialog(transactionId: String, failureReason: String?, paymentReceipt: PaymentReceiptResponseModel?) {
        val alertDialog = AlertDialog.Builder(requireContext()).create()

        val dialogBinding = FragmentFailureDialogBinding.inflate(LayoutInflater.from(requireContext()))

        if (AppConfig.themeColors() != null) {

            val themeColors = AppConfig.themeColors()!!

            dialogBinding.btnDone.backgroundTintList = ColorStateList.valueOf(
                themeColors.headerColor())

            dialogBinding.tvViewReceipt.setTextColor(themeColors.headerColor())

        }

        dialogBinding.tvTransactionId.text = PaymentHelper.maskId(transactionId, PaymentConfig.TOKEN_LENGTH)

        dialogBinding.tvFailureReason.text = failureReason ?: getString(R.string.str_ap_something_went_wrong)

        dialogBinding.ivCopy.setOnClickListener {
            copyTransactionId(paymentReceipt, transactionId)
        }

        dialogBinding.btnDone.setOnClickListener {
            dismissAndShowMessage(alertDialog, failureReason)
        }

        // When receipts are turned off, the link is hidden and has no click listener.
        if (paymentConfig().showReceipt) {
            dialogBinding.tvViewReceipt.setOnClickListener {
                dismissAndOpenReceiptFromDialog(alertDialog, transactionId, paymentReceipt)
            }
        }
        else {
            dialogBinding.tvViewReceipt.visibility = View.GONE
        }

        alertDialog.setView(dialogBinding.root)
        alertDialog.setCancelable(false)

        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.setOnShowListener {
            hideViews()
        }

        alertDialog.window?.let {
            PaymentHelper.styleWindow(it)
        }

        alertDialog.show()
    }

    private fun setupBackPress() {
        // The callback is enabled from the start and tied to the view's lifecycle. Every back
        // press while the view exists shows the cancel dialog and is removed with the view.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    showCancelDialog()
                }
            })
    }

    /**
     * Yes dismisses the dialog and tracks the cancel event; No only dismisses it.
     */
    override fun showCancelDialog() {
        val dialog = MessageDialog(requireContext())
        dialog.setTitle(getString(R.string.str_ap_cancel_transaction))
        dialog.setMessage(getString(R.string.str_ap_transaction_is_in_process))
        dialog.setCancelable(false)
        dialog.setPositiveButton(getString(R.string.str_ap_yes)) {
            it.dismiss()
            trackEvent("APE0017", getString(R.string.str_ap_transaction_is_in_process))
        }
        dialog.setNegativeButton(getString(R.string.str_ap_no)) {
            it.dismiss()
        }
        dialog.show()
    }

    /**
     * Decides which address the web layer loads.
     */
    private fun buildRedirectUrl(paymentResponse: PaymentResponseModel): String {

        val dummyUrl = "https://payments.uat.gateway.example/#/dummy"

        // The check ignores case. Any other response message is itself the page address and is
        // logged. The placeholder is extended with slash-separated segments: merchant id, the None
        // source code, payment id, configured merchant id, and the merchant token, URL-encoded as
        // UTF-8. For example, merchant id M1 and payment id P9 give the placeholder, then /M1/,
        // the source code, /P9/, the configured id, and the encoded token.
        return if (paymentResponse.responseMessage.lowercase() != dummyUrl.lowercase()) {

            Analytics.log("OtpUrl", paymentResponse.responseMessage)

            paymentResponse.responseMessage

        } else {

            // The built URL carries the merchant token, so it is not logged.
            StringBuffer(paymentResponse.responseMessage).append("/")
                .append(merchantSettingNonNull.merchant.merchantId).append("/")
                .append(SourceType.None.code).append("/")
                .append(paymentResponse.paymentId).append("/")
                .append(paymentConfig().merchantID).append("/").append(
                    URLEncoder.encode(
                        merchantSettingNonNull.merchant.token,
                        "UTF-8"
                    )
                ).toString()
        }
    }

    /**
     * On a null lookup the field is left unset and only a dialog is shown; confirming it tracks
     * the event.
     */
    private fun loadMerchantSettings() {
        if (getMerchantSettings() == null) {
            val dialog = MessageDialog(requireContext())
            dialog.setTitle(getString(R.string.str_ap_something_went_wrong))
            dialog.setMessage(getString(R.string.str_ap_unable_to_get_merchant_settings))
            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                it.dismiss()
                trackEvent("APE0013", getString(R.string.str_ap_unable_to_get_merchant_settings))
            }
            dialog.show()
        } else {
            merchantSettingNonNull = getMerchantSettings()!!
        }
    }

    /**
     * Same pattern as loadMerchantSettings, with its own message and event.
     */
    override fun loadSdkConfig() {
        if (getSdkConfig() == null) {
            val dialog = MessageDialog(requireContext())
            dialog.setTitle(getString(R.string.str_ap_something_went_wrong))
            dialog.setMessage(getString(R.string.str_ap_unable_to_get_sdk_config))
            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                it.dismiss()
                trackEvent("APE0018", getString(R.string.str_ap_unable_to_get_sdk_config))
            }
            dialog.show()
        } else {
            sdkConfigNonNull = getSdkConfig()!!
        }
    }

    /**
     * Started only on the UPI path, from showPreferredUpiText. onFinished is the only callback
     * with an effect: after it, the next call to scheduleStatusCheck shows the order-id dialog
     * instead of polling.
     */
    private fun startCountdown() {
        binding.countDownClock.setCountdownListener(object : CountDownClock.Listener {
            override fun onTick() {
            }

            override fun onFinished() {
                // Switch from live countdown mode to order-id handoff mode once timeout expires.
                orderIdMode = true
            }
        })
        binding.countDownClock.start(300_000)
    }

    /**
     * fetch has no target, so both images are only downloaded into Picasso's cache, at high
     * priority.
     */
    private fun preloadReceiptImages() {
        Picasso.get()
            .load(PaymentHelper.imageUrl("Receipt_Header.png"))
            .priority(Picasso.Priority.HIGH).fetch()

        Picasso.get()
            .load(PaymentHelper.imageUrl("Receipt_Body.png"))
            .priority(Picasso.Priority.HIGH).fetch()
    }

    private fun scheduleAutoCheck() {
        if (processMethod == ProcessMethod.CardNotPresent || processMethod == ProcessMethod.CardPresent) {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                delay(1500)

                withContext(Dispatchers.Main) {
                    handleReceiptFallback(paymentRequest!!.orderId, null)
                }
            }
        }
    }

    /**
     * Copies the id derived from the receipt when there is one, else the raw transaction id. A
     * missing clipboard service skips the copy, but the toast still appears.
     */
    private fun copyTransactionId(paymentReceipt: PaymentReceiptResponseModel?, transactionId: String) {
        val copiedValue = if (paymentReceipt != null) {
            PaymentHelper.receiptId(paymentReceipt, merchantSettingNonNull)
        } else {
            transactionId
        }

        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText(getString(R.string.str_lbl_ap_transaction_id), copiedValue)
        clipboard?.setPrimaryClip(clip)
        Toast.makeText(
            requireContext(),
            getString(R.string.str_ap_transaction_id_copied),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Same as copyTransactionId, except the receipt value comes from receiptTransactionId.
     */
    private fun copyTransactionIdFromReceipt(paymentReceipt: PaymentReceiptResponseModel?, transactionId: String) {
        val copiedValue = if (paymentReceipt != null) {
            PaymentHelper.receiptTransactionId(paymentReceipt, merchantSettingNonNull)
        } else {
            transactionId
        }

        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText(getString(R.string.str_lbl_ap_transaction_id), copiedValue)
        clipboard?.setPrimaryClip(clip)
        Toast.makeText(
            requireContext(),
            getString(R.string.str_ap_transaction_id_copied),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The full order id is copied, even though the dialog shows it masked.
     */
    private fun copyOrderId(orderId: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText(getString(R.string.str_lbl_ap_order_id), orderId)
        clipboard?.setPrimaryClip(clip)
        Toast.makeText(
            requireContext(),
            getString(R.string.str_ap_order_id_copied),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun dismissUnsupportedDialog(alertDialog: AlertDialog) {
        alertDialog.dismiss()

        trackEvent("APE0012", getString(R.string.str_ap_unsupported_payment_method))
    }

    private fun dismissAndRetryReceipt(alertDialog: AlertDialog, transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        alertDialog.dismiss()
        handleReceiptFallback(transactionId, paymentReceipt)
    }

    /**
     * Starts navigation first and then dismisses the dialog; the failure dialog's variant below
     * does the reverse.
     */
    private fun dismissAndOpenReceipt(transactionId: String, paymentReceipt: PaymentReceiptResponseModel?, alertDialog: AlertDialog) {
        navigateToReceipt(transactionId, paymentReceipt)
        alertDialog.dismiss()
    }

    private fun dismissAndOpenReceiptFromDialog(alertDialog: AlertDialog, transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        alertDialog.dismiss()
        navigateToReceipt(transactionId, paymentReceipt)
    }

    /**
     * A null reason falls back to the generic something-went-wrong text before being shown.
     */
    private fun dismissAndShowMessage(alertDialog: AlertDialog, failureReason: String?) {
        alertDialog.dismiss()
        showErrorMessage(failureReason ?: getString(R.string.str_ap_something_went_wrong))
    }

    /**
     * Network errors and gateway error models both reach the caller as null.
     */
    private fun notifyReceiptResult(
        onCompletion: (PaymentReceiptResponseModel?) -> Unit,
        result: ApiResult<PaymentReceiptResponseModel>
    ) {
        when (result) {
            is ApiResult.NetworkError -> {
                onCompletion(null)
            }
            is ApiResult.ApiError -> {
                onCompletion(null)
            }
            is ApiResult.Success -> {
                onCompletion(result.data)
            }
        }
    }

    /**
     * Resets the manager first. The OTP is then written into the page's cardotp field, and the
     * button in the success form is clicked. The two scripts run in that order, and no result
     * callback is set, so a missing element has no effect on the app.
     */
    override fun onOtpReceived(otp: String) {
        autoOtpManager.reset()
        // The OTP is passed as a quoted string literal so it cannot break out of the script.
        binding.webView.evaluateJavascript(
            "document.getElementById('cardotp').value =" + JSONObject.quote(otp) + ";",
            null
        )
        binding.webView.evaluateJavascript(
            "document.querySelector('#successForm > button').click();",
            null
        )
    }

    /**
     * Returns null after onDestroyView, because that method clears the field.
     */
    override fun getActivityResultLauncher() = activityResultLauncher

    /**
     * Long snackbar anchored to the screen's root view.
     */
    override fun showSnackbar(message: String) {
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clearing the launcher means getActivityResultLauncher returns null from then on.
        activityResultLauncher = null
    }

    /**
     * Stops the countdown and wipes web data before the base class is destroyed, so no browsing
     * data outlives the screen.
     */
    override fun onDestroy() {

        stopCountdown()

        clearWebData {

        }

        super.onDestroy()
    }
}
