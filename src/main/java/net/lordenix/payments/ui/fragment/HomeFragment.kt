/*
 * Runs the payment SDK's home screen: a chain of device checks and network loads, then the
 * merchant's payment methods, with the chosen one handed to the payment screen.
 * checkNetworkAndStart nests each step inside the previous step's callback. A failed check or
 * request therefore stops the chain at a dialog, and later steps never run. The loaders store the
 * SDK endpoints and merchant settings in lateinit fields that later steps, the flows and the
 * amount display read, so those steps must come after them. When every load succeeds,
 * populatePaymentMethods builds net banking, wallet and saved-option flows that collapse one
 * another, the UPI and card headers start their flows on click, and card scan results come back
 * through an activity result launcher to the current card flow.
 */
package net.lordenix.payments.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import databinding.FragmentHomeBinding
import flow.CardPaymentFlow
import flow.CustomerProfileFlow
import flow.NetBankingFlow
import flow.SavedOptionsFlow
import flow.UpiPaymentFlow
import flow.WalletFlow
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.inject.Inject
import net.lordenix.payments.R
import net.lordenix.payments.data.model.CustomerProfileItemModel
import net.lordenix.payments.data.remote.request.CustomerADRequestModel
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.request.SettingRequestModel
import net.lordenix.payments.data.remote.response.CustomerADResponseModel
import net.lordenix.payments.data.remote.response.ErrorModel
import net.lordenix.payments.data.remote.response.SdkEndPointsResponseModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.data.remote.response.SubProcessResponseModel
import net.lordenix.payments.domain.enums.ProcessMethod
import net.lordenix.payments.domain.interfaces.ActivityController
import config.AppConfig
import security.DeviceSecurityChecker
import dialogs.ActionDialog
import dialogs.MessageDialog
import di.AppInjector
import viewmodel.HomeViewModel
import quarofen.Analytics
import quarofen.PaymentConfig
import quarofen.PaymentHelper
import network.ApiResult
import base.BaseFragment

/**
 * Shimmer placeholders run while loading; only showContent, at the very end of a successful chain,
 * replaces them with the content container.
 */
@SuppressLint("SetTextI18n")
internal class HomeFragment : BaseFragment() {

    /*region members*/

    @Inject
    lateinit var viewModel: HomeViewModel

    /**
     * Assigned in onCreateView before the load chain starts; shimmers, card layouts and the
     * snackbar anchor all go through it, so none of them may be touched earlier.
     */
    internal lateinit var binding: FragmentHomeBinding
    /**
     * Set only by a successful loadMerchantSettings; loadCustomerProfiles, loadCustomerAccounts,
     * displayAmount and every flow read it, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var merchantSettingNonNull: SettingResponseModel
    /**
     * Set by loadSdkEndPoints; its settings URL feeds loadMerchantSettings, and it is passed to
     * the card and saved-option flows.
     */
    private lateinit var sdkConfigNonNull: SdkEndPointsResponseModel

    //endregion
    private var timeoutCount = 0
    /**
     * Only the card flow is kept in a field, so that the OCR result from activityLauncher can
     * reach it; each card header click replaces it.
     */
    private var paymentFlow: CardPaymentFlow? = null
    /**
     * These flows are kept so that each can collapse the others; all three are null before
     * populatePaymentMethods, and net banking and wallet stay null when the merchant lists no such
     * method, in which case the ?. calls do nothing.
     */
    private var netBankingCard: NetBankingFlow? = null
    private var walletCard: WalletFlow? = null
    private var savedOptionsCard: SavedOptionsFlow? = null

    /**
     * Resolved on first access rather than at construction, because requireActivity throws until
     * the fragment is attached; the host activity must implement ActivityController or the cast
     * throws.
     */
    override val activityController: ActivityController by lazy {
        requireActivity() as ActivityController
    }

    /*region life-cycle*/

    override fun onCreate(savedInstanceState: Bundle?) {
        // viewModel is injected here, ahead of onCreateView, whose load chain calls it right away.
        AppInjector.component().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must exist before checkNetworkAndStart, which starts the shimmer views at
        // once.
        binding = FragmentHomeBinding.inflate(layoutInflater, container, false)

        checkNetworkAndStart()

        return binding.root
    }

    /*endregion*/

    override fun showSnackbar(message: String) {
        // Anchored to the binding root, so it can only be called after onCreateView has run.
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }



    /**
     * The order matters. SDK endpoints come first because the merchant-settings URL lives in them,
     * and merchant settings must load before the profile, account and amount steps that read
     * merchantSettingNonNull. Observers, click listeners and the content swap are set only after
     * the last load, so a partial load leaves the shimmer screen with a dialog over it. Retry
     * paths call this method again and restart at the device checks.
     */
    private fun checkNetworkAndStart() {
        if (PaymentHelper.isNetworkAvailable(requireContext())) {
            showShimmers()
            applyThemeColors()
            checkDeviceSecurity {
                loadSdkEndPoints { sdkConfig ->
                    checkMinOsVersion(sdkConfig) {
                        checkMinSdkVersion(sdkConfig) {
                            logUpdateAvailable(sdkConfig)
                            loadMerchantSettings { setting ->
                                loadSubProcessMethods(setting.merchant.merchantId) { processMethods ->
                                    loadCustomerProfiles {
                                        loadCustomerAccounts { savedPaymentMethods ->
                                            populatePaymentMethods(processMethods, savedPaymentMethods)
                                            // Message, state and error observers are attached only
                                            // after a full load; failures before this point are
                                            // handled by each loader's own result branch.
                                            observeMessage(viewModel.viewModelMessage)
                                            observeState(viewModel.viewModelState)
                                            observeNetworkException(viewModel.networkException)
                                            observeApiError(viewModel.apiError)
                                            setClickListeners()
                                            displayAmount()
                                            showContent()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // With no network the chain never starts, so no request is made, and the shimmer
            // container stays behind the dialog.
            hideShimmers()

            MessageDialog(requireContext()).apply {
                setTitle(getString(R.string.str_ap_connection_error))
                setMessage(getString(R.string.str_ap_unable_to_connect_to_server))
                setCancelable(false)
                setPositiveButton(getString(R.string.str_ap_ok)) { dialog ->
                    dialog.dismiss()
                    // The dialog cannot be cancelled, so tapping OK is the only way out, and that
                    // is when the event is tracked.
                    trackEvent(
                        "APE0003",
                        getString(R.string.str_ap_unable_to_connect_to_server)
                    )
                }
            }.show()
        }
    }

    /**
     * Blocks the chain when the device OS is below the server's minOSVersion; the dialog has no
     * retry, so the chain ends there.
     */
    private fun checkMinOsVersion(
        sdkConfigModel: SdkEndPointsResponseModel,
        onValid: () -> Unit
    ) {
        if (PaymentHelper.isOsVersionSupported(sdkConfigModel.sdkVersion.minOSVersion)) {
            onValid()
        } else {
            hideShimmers()

            // The description template is filled with a readable name for the minimum OS version
            // rather than the raw value.
            val logMessage = String.format(
                getString(R.string.str_ap_unsupported_os_desc),
                PaymentHelper.osVersionName(sdkConfigModel.sdkVersion.minOSVersion)
            )

            ActionDialog(requireContext()).apply {
                setTitle(getString(R.string.str_ap_update_needed))
                setCancelable(false)
                setMessage(logMessage)
                setImage(R.drawable.ic_lib_update_required)
                setPositiveButton(getString(R.string.str_ap_ok)) { dialog ->
                    dialog.dismiss()
                    trackEvent("APE0004", logMessage)
                }
            }.show()
        }
    }


    /**
     * Ends the chain with a non-cancelable update dialog when this SDK is older than the server's
     * minimum; the dialog offers only OK.
     */
    private fun checkMinSdkVersion(
        sdkConfigModel: SdkEndPointsResponseModel,
        onValid: () -> Unit
    ) {
        // A negative comparison between this SDK's VERSION and the server's minVersion blocks with
        // an update dialog. Zero or positive continues the chain.
        if (PaymentHelper.compareWithMinVersion(
                PaymentConfig.VERSION,
                sdkConfigModel.sdkVersion.minVersion
            ) < 0
        ) {
            hideShimmers()
            ActionDialog(requireContext()).apply {
                setTitle(getString(R.string.str_ap_update_needed))
                setCancelable(false)
                setMessage(getString(R.string.str_ap_sdk_deprecated_desc))
                setImage(R.drawable.ic_lib_update_required)
                setPositiveButton(getString(R.string.str_ap_ok)) { dialog ->
                    dialog.dismiss()
                    trackEvent(
                        "APE0005",
                        getString(R.string.str_ap_sdk_deprecated_desc)
                    )
                }
            }.show()
        } else {
            onValid()
        }
    }

    /**
     * Logs only when the server's maxVersion is newer than this SDK; it never blocks or shows UI,
     * and the chain continues either way.
     */
    private fun logUpdateAvailable(sdkConfigModel: SdkEndPointsResponseModel) {
        if (PaymentHelper.compareWithMaxVersion(
                PaymentConfig.VERSION,
                sdkConfigModel.sdkVersion.maxVersion
            ) < 0
        ) {
            Log.i(
                "net.lordenix.payments",
                getString(R.string.str_ap_sdk_update_available_desc)
            )
        }
    }

    /**
     * All three checks run every time, each on a new DeviceSecurityChecker, before one result is
     * chosen.
     */
    private fun checkDeviceSecurity(onValid: () -> Unit) {
        val isEmulatorDetected = DeviceSecurityChecker().isEmulator(requireContext())
        val isDeviceRooted = DeviceSecurityChecker().isRooted()
        val isDebuggingDetected = DeviceSecurityChecker().isDebuggerAttached(requireContext())

        // Only the first true check shows a dialog, in the order emulator, root, debugger; for
        // example, a rooted emulator gets the emulator dialog only. onValid runs only when all
        // three are false.
        when {
            isEmulatorDetected -> {
                hideShimmers()
                MessageDialog(requireContext()).apply {
                    setTitle(getString(R.string.str_ap_emulator_detected))
                    setMessage(getString(R.string.str_ap_emulator_detected_desc))
                    setCancelable(false)
                    setPositiveButton(getString(R.string.str_ap_ok)) { dialog ->
                        dialog.dismiss()
                        trackEvent(
                            "APE0006",
                            getString(R.string.str_ap_emulator_detected)
                        )
                    }
                }.show()
            }

            isDeviceRooted -> {
                hideShimmers()
                MessageDialog(requireContext()).apply {
                    setTitle(getString(R.string.str_ap_rooted_device))
                    setMessage(getString(R.string.str_ap_rooted_device_desc))
                    setCancelable(false)
                    setPositiveButton(getString(R.string.str_ap_ok)) { dialog ->
                        dialog.dismiss()
                        trackEvent(
                            "APE0007",
                            getString(R.string.str_ap_rooted_device)
                        )
                    }
                }.show()
            }

            isDebuggingDetected -> {
                hideShimmers()
                MessageDialog(requireContext()).apply {
                    setTitle(getString(R.string.str_ap_debugging_detected))
                    setMessage(getString(R.string.str_ap_debugging_detected_desc))
                    setCancelable(false)
                    setPositiveButton(getString(R.string.str_ap_ok)) { dialog ->
                        dialog.dismiss()
                        trackEvent(
                            "APE0008",
                            getString(R.string.str_ap_debugging_detected)
                        )
                    }
                }.show()
            }

            else -> onValid()
        }
    }

    /**
     * Runs between sub-process loading and account loading; the chain resumes only from the
     * CustomerProfileFlow callback or from the branches that skip the flow.
     */
    private fun loadCustomerProfiles(onCompletion: () -> Unit) {
        if (AppConfig.isCustomerProfileEnabled()) {

            // Only the first payment form configuration is used, and first() throws on an empty
            // list.
            val option = merchantSettingNonNull.paymentFormConfiguration.first()
            val brands = PaymentHelper.customerProfiles(option)

            // A null brand list skips the profile step, but a non-null list shows the flow even
            // when no brand ends up active.
            if (brands != null) {

                // Shimmers stop before the flow is shown, while the content container stays hidden
                // until the chain finishes.
                hideShimmers()
                val activeBrands: MutableList<CustomerProfileItemModel> = mutableListOf()

                // A brand is kept only when isActive() equals exactly "true", case-sensitive; for
                // flags "true", "false" and "TRUE", only the first brand is kept.
                brands.forEach { brand ->
                    // the active flag is delivered as a string
                    if (brand.isActive() == "true") {
                        activeBrands.add(brand)
                    }
                }

                CustomerProfileFlow(
                    this,
                    activeBrands
                ) {
                    onCompletion()
                }.show()
            } else {
                onCompletion()
            }
        } else {
            onCompletion()
        }
    }

    /*region private functions*/

    private fun applyThemeColors() {
        // A null theme leaves the layout's own colors. Only the UPI, card, net banking and wallet
        // layouts are tinted; the saved options layout is not.
        AppConfig.themeColors()?.let { themeColors ->
            binding.layoutUpiCard.ivIcon.setColorFilter(themeColors.primaryColor)
            binding.layoutUpiCard.tvTitle.setTextColor(themeColors.primaryColor)

            binding.layoutCard.ivIcon.setColorFilter(themeColors.primaryColor)
            binding.layoutCard.tvTitle.setTextColor(themeColors.primaryColor)

            binding.layoutNetBankingCard.tvTitle.setTextColor(themeColors.primaryColor)
            binding.layoutNetBankingCard.btnProceed.setBackgroundTint(themeColors.primaryColor)
            binding.layoutNetBankingCard.btnProceed.setTextColor(
                themeColors.onPrimaryColor
            )
            binding.layoutNetBankingCard.btnProceed.setIconTint(
                themeColors.onPrimaryColor
            )
            binding.layoutNetBankingCard.tvLabel.setTextColor(themeColors.primaryColor)

            binding.layoutWalletCard.tvTitle.setTextColor(themeColors.primaryColor)
            binding.layoutWalletCard.btnProceed.setBackgroundTint(themeColors.primaryColor)
            binding.layoutWalletCard.btnProceed.setTextColor(
                themeColors.onPrimaryColor
            )
            binding.layoutWalletCard.btnProceed.setIconTint(
                themeColors.onPrimaryColor
            )
            binding.layoutWalletCard.tvLabel.setTextColor(themeColors.primaryColor)
        }
    }

    private fun navigateToCardPayment(
        amount: Double,
        paymentRequestModel: PaymentRequestModel
    ) {
        // The amount is passed as its Double string, for example 150.0 becomes "150.0", together
        // with the process method the payment screen should run.
        findNavController().navigate(
            HomeFragmentDirections.actionHomeToPayment(
                amount.toString(),
                ProcessMethod.CardNotPresent,
                paymentRequestModel
            )
        )
    }

    /**
     * Same destination as card payment, differing only in ProcessMethod.UPI.
     */
    private fun navigateToUpi(amount: Double, paymentRequestModel: PaymentRequestModel) {
        findNavController().navigate(
            HomeFragmentDirections.actionHomeToPayment(
                amount.toString(),
                ProcessMethod.UPI,
                paymentRequestModel
            )
        )
    }

    /**
     * Builds the request from the payment request's type value and merchant ID and posts it to the
     * settings URL from the SDK endpoints, so loadSdkEndPoints must have succeeded first.
     */
    private fun loadMerchantSettings(onCompletion: (SettingResponseModel) -> Unit) {
        val settingsRequest = SettingRequestModel(
            getPaymentRequest().requestType.value,
            getPaymentRequest().merchantID
        )

        viewModel.reset()

        // The result is observed on the view lifecycle, so delivery stops once the view is
        // destroyed.
        viewModel.getMerchantSettings(sdkConfigNonNull.urls.settings, settingsRequest)
            .observe(viewLifecycleOwner) { result ->
                when (result) {
                    is ApiResult.ApiError -> {
                        showErrorDialog(result.errorModel)
                    }

                    is ApiResult.NetworkError -> {
                        handleNetworkError(result.exception)
                    }

                    is ApiResult.Success -> {
                        // A Success with null data neither continues the chain nor shows a dialog;
                        // only non-null settings are stored, saved and passed on.
                        result.data?.let {
                            merchantSettingNonNull = it
                            saveMerchantSetting(merchantSettingNonNull)
                            onCompletion(merchantSettingNonNull)
                        }
                    }
                }
            }
    }

    /**
     * Uses the secret and access keys from the payment request to fetch the endpoint config. The
     * config is stored in the field, handed to AppConfig and saved before the chain continues.
     */
    private fun loadSdkEndPoints(onCompletion: (SdkEndPointsResponseModel) -> Unit) {
        viewModel.reset()

        viewModel.getSdkEndPoints(
            getPaymentRequest().secretKey,
            getPaymentRequest().accessKey
        ).observe(viewLifecycleOwner) { result ->
            when (result) {
                is ApiResult.ApiError -> {
                    showErrorDialog(result.errorModel)
                }

                is ApiResult.NetworkError -> {
                    handleNetworkError(result.exception)
                }

                is ApiResult.Success -> {
                    // As with merchant settings, a null payload stops the chain without a dialog.
                    result.data?.let {
                        sdkConfigNonNull = it
                        AppConfig.setSdkConfig(it)
                        saveSdkConfig(it)
                        onCompletion(it)
                    }
                }
            }
        }
    }

    /**
     * Shared handler for ApiError results from all four loaders: it stops the shimmer, shows the
     * model's display message and ends the chain with no retry.
     */
    private fun showErrorDialog(errorModel: ErrorModel) {
        hideShimmers()
        MessageDialog(requireContext()).apply {
            setTitle(getString(R.string.str_ap_something_went_wrong))
            setMessage(errorModel.getDisplayMessage(requireContext()))
            setCancelable(false)
            setPositiveButton(getString(R.string.str_ap_ok)) { dialog ->
                dialog.dismiss()
                trackEvent(
                    "APE0009",
                    getString(R.string.str_ap_something_went_wrong)
                )
            }
        }.show()
    }

    /**
     * Shared by all four loaders. Unknown-host and other failures end the chain at a dialog, while
     * timeouts retry the whole chain from the start.
     */
    private fun handleNetworkError(exception: Throwable) {
        hideShimmers()
        when (exception) {
            is UnknownHostException -> {
                ActionDialog(requireContext()).apply {
                    setTitle(getString(R.string.str_ap_server_error))
                    setCancelable(false)
                    setMessage(getString(R.string.str_ap_we_are_facing_technical_issues))
                    setAnimation(R.raw.server_error)
                    setPositiveButton(getString(R.string.str_ap_ok)) { dialog ->
                        dialog.dismiss()
                        trackEvent(
                            "APE0010",
                            getString(R.string.str_ap_we_are_facing_technical_issues)
                        )
                    }
                }.show()
            }

            is SocketTimeoutException, is InterruptedIOException -> {
                // One counter for the whole fragment counts timeouts from every loader and is not
                // reset when a load succeeds; the event name still mentions merchant settings.
                timeoutCount++
                Analytics.logEvent(
                    "HomeFragment: MerchantSettingApiTimeoutCount",
                    timeoutCount.toString()
                )
                // The first and second timeouts restart silently, and the third shows this dialog;
                // because the count only grows, each later timeout shows it too. Retry calls
                // checkNetworkAndStart again, while Dismiss only tracks the event.
                if (timeoutCount >= 3) {
                    ActionDialog(requireContext()).apply {
                        setTitle(getString(R.string.str_ap_network_connection_error))
                        setCancelable(false)
                        setMessage(getString(R.string.str_ap_server_is_taking_too_long))
                        setAnimation(R.raw.connection_error)
                        setPositiveButton(getString(R.string.str_ap_retry)) { dialog ->
                            dialog.dismiss()
                            checkNetworkAndStart()
                        }
                        setNegativeButton(getString(R.string.str_ap_dismiss)) { dialog ->
                            dialog.dismiss()
                            trackEvent(
                                "APE0011",
                                getString(R.string.str_ap_server_is_taking_too_long)
                            )
                        }
                    }.show()
                } else {
                    checkNetworkAndStart()
                }
            }

            else -> {
                // Any other exception gets a dialog with only OK and no retry.
                ActionDialog(requireContext()).apply {
                    setTitle(getString(R.string.str_ap_network_connection_error))
                    setCancelable(false)
                    setMessage(getString(R.string.str_ap_server_is_taking_too_long))
                    setAnimation(R.raw.connection_error)
                    setPositiveButton("OK") { dialog ->
                        dialog.dismiss()
                        trackEvent(
                            "APE0011",
                            getString(R.string.str_ap_server_is_taking_too_long)
                        )
                    }
                }.show()
            }
        }
    }


    /**
     * The final step of a successful load: it stops every shimmer and swaps the shimmer container
     * for the content container.
     */
    private fun showContent() {
        hideProgress()
        binding.shimmerLayout.hideShimmer()
        binding.layoutUpiShimmer.shimmer.stopShimmer()
        binding.layoutSavedOptionsShimmer.shimmer.stopShimmer()
        binding.layoutCardShimmer.shimmer.stopShimmer()
        binding.layoutNetBankingShimmer.shimmer.stopShimmer()
        binding.shimmerContainer.visibility = View.GONE
        binding.contentContainer.visibility = View.VISIBLE
    }


    private fun showShimmers() {
        binding.shimmerLayout.showShimmer(true)
        binding.layoutUpiShimmer.shimmer.showShimmer(true)
        binding.layoutSavedOptionsShimmer.shimmer.showShimmer(true)
        binding.layoutCardShimmer.shimmer.showShimmer(true)
        binding.layoutNetBankingShimmer.shimmer.showShimmer(true)
    }

    /**
     * Unlike showContent, this only stops the shimmer animation. The shimmer container stays
     * visible and the content stays hidden, which is the state that error dialogs appear over.
     */
    private fun hideShimmers() {
        binding.shimmerLayout.hideShimmer()
        binding.layoutUpiShimmer.shimmer.hideShimmer()
        binding.layoutSavedOptionsShimmer.shimmer.hideShimmer()
        binding.layoutCardShimmer.shimmer.hideShimmer()
        binding.layoutNetBankingShimmer.shimmer.hideShimmer()
    }

    /**
     * The sub-process path is built from the merchant ID of the freshly loaded settings, and the
     * returned list is what populatePaymentMethods turns into visible cards.
     */
    private fun loadSubProcessMethods(
        merchantId: String,
        onCompletion: (List<SubProcessResponseModel>) -> Unit
    ) {
        viewModel.reset()

        viewModel.getSubProcessMethods(
            PaymentHelper.subProcessPath(merchantId)
        ).observe(viewLifecycleOwner) { result ->
            when (result) {
                is ApiResult.ApiError -> {
                    showErrorDialog(result.errorModel)
                }

                is ApiResult.NetworkError -> {
                    handleNetworkError(result.exception)
                }

                is ApiResult.Success -> {
                    result.data?.let {
                        onCompletion(it)
                    }
                }
            }
        }
    }

    /**
     * Looks up saved accounts by the payer's email and phone under the merchant's account path.
     */
    private fun loadCustomerAccounts(onCompletion: (CustomerADResponseModel?) -> Unit) {
        val customerAccountPath =
            PaymentHelper.customerAccountPath(merchantSettingNonNull.merchant.merchantId)
        viewModel.reset()
        viewModel.getCustomerAccounts(
            customerAccountPath,
            CustomerADRequestModel(
                getPaymentRequest().email,
                getPaymentRequest().phone
            )
        ).observe(viewLifecycleOwner) { result ->
            when (result) {
                is ApiResult.ApiError -> {
                    showErrorDialog(result.errorModel)
                }

                is ApiResult.NetworkError -> {
                    handleNetworkError(result.exception)
                }

                is ApiResult.Success -> {
                    // Unlike the other loaders, a Success with null data still continues, passing
                    // null, so a customer with no saved accounts still reaches the payment
                    // methods.
                    onCompletion(result.data)
                }
            }
        }
    }


    /**
     * Splits active saved accounts into UPI ids and cards, then walks the merchant's process
     * methods. Each net banking or wallet entry builds its flow. UPI and card show their plain
     * card only when the customer has no saved account of that kind; otherwise those saved
     * accounts go to the saved options list. For example, methods UPI and CardNotPresent, with one
     * active UPI id, one active card and one inactive card, give a two-entry saved list and set
     * neither plain card visible.
     */
    private fun populatePaymentMethods(
        processMethods: List<SubProcessResponseModel>,
        customerAccountDetail: CustomerADResponseModel?
    ) {
        val savedOptions =
            mutableListOf<CustomerADResponseModel.CustomerAccount>()

        val activeCustomers = customerAccountDetail?.customerAccounts?.filter { it.isActive() }
        val upiIds = activeCustomers?.filter { it.isUPIId() }
        val cards = activeCustomers?.filter { !it.isUPIId() }

        // Process methods that match none of the four values are ignored, and a method listed
        // twice adds its saved accounts twice.
        processMethods.forEach { processMethod ->
            when (processMethod.processMethod) {
                ProcessMethod.NetBanking.value -> {
                    showNetBankingCard(processMethod.subProcessMethod)
                }

                ProcessMethod.UPI.value -> {
                    // A null account detail makes upiIds and cards null, which isNullOrEmpty
                    // treats like an empty list.
                    if (upiIds.isNullOrEmpty()) {
                        binding.layoutUpiCard.root.visibility = View.VISIBLE
                    } else {
                        savedOptions.addAll(upiIds)
                    }
                }

                ProcessMethod.CardNotPresent.value -> {
                    if (cards.isNullOrEmpty()) {
                        binding.layoutCard.root.visibility =
                            View.VISIBLE
                    } else {
                        savedOptions.addAll(cards)
                    }
                }

                ProcessMethod.Wallets.value -> {
                    showWalletCard(processMethod.subProcessMethod)
                }
            }
        }
        // The saved options flow is built even from an empty list.
        showSavedOptions(savedOptions)
    }

    /**
     * The amount is formatted using the merchant settings, so this can only run after they are
     * loaded.
     */
    private fun displayAmount() {
        binding.tvAmount.text =
            PaymentHelper.formatAmount(
                getPaymentRequest().amount,
                merchantSettingNonNull
            )
    }

    /**
     * Only UPI and card get header click listeners here; net banking, wallet and saved options are
     * handled by their own flows.
     */
    private fun setClickListeners() {
        binding.layoutUpiCard.layoutHeader.setOnClickListener { startUpiFlow() }

        binding.layoutCard.layoutHeader.setOnClickListener { startCardFlow() }
    }

    /**
     * The UPI flow is not kept in a field; the other expandable flows are collapsed before it
     * starts.
     */
    private fun startUpiFlow() {
        UpiPaymentFlow(
            this,
            getPaymentRequest(),
            merchantSettingNonNull
        ) { amount, paymentRequestModel ->
            navigateToUpi(amount, paymentRequestModel)
        }.apply {
            savedOptionsCard?.collapse()
            netBankingCard?.collapse()
            walletCard?.collapse()
        }.start()
    }

    /**
     * Kept in paymentFlow so that a later OCR result can reach it; the other flows collapse before
     * it starts.
     */
    private fun startCardFlow() {
        paymentFlow = CardPaymentFlow(
            this,
            getPaymentRequest(),
            merchantSettingNonNull,
            sdkConfigNonNull
        ) { amount, paymentRequestModel ->
            navigateToCardPayment(amount, paymentRequestModel)
        }
        savedOptionsCard?.collapse()
        netBankingCard?.collapse()
        walletCard?.collapse()
        paymentFlow?.start()
    }


    /**
     * The second callback collapses the wallet and net banking flows for this one. The first
     * navigates with whatever process method the chosen saved account carries.
     */
    private fun showSavedOptions(customerAccounts: List<CustomerADResponseModel.CustomerAccount>) {
        savedOptionsCard = SavedOptionsFlow(
            this,
            binding.layoutSavedOptions,
            getPaymentRequest(),
            merchantSettingNonNull,
            sdkConfigNonNull,
            customerAccounts,
            { amount, paymentRequestModel, processMethod ->
                findNavController().navigate(
                    HomeFragmentDirections.actionHomeToPayment(
                        amount.toString(),
                        processMethod,
                        paymentRequestModel
                    )
                )
            }, {
                walletCard?.collapse()
                netBankingCard?.collapse()
            }
        )
    }

    /**
     * The collapse callback closes saved options and wallet, and the other two flows do the same
     * for their peers, so opening any one closes the other two.
     */
    private fun showNetBankingCard(enabledBanksList: List<SubProcessResponseModel.SubProcessMethod>) {
        netBankingCard = NetBankingFlow(
            this,
            binding.layoutNetBankingCard,
            getPaymentRequest(),
            merchantSettingNonNull,
            enabledBanksList,
            { amount, paymentRequestModel ->
                findNavController().navigate(
                    HomeFragmentDirections.actionHomeToPayment(
                        amount.toString(),
                        ProcessMethod.NetBanking,
                        paymentRequestModel
                    )
                )
            },
            {
                savedOptionsCard?.collapse()
                walletCard?.collapse()
            }
        )
    }

    /**
     * Mirrors showNetBankingCard: it navigates with ProcessMethod.Wallets and collapses saved
     * options and net banking.
     */
    private fun showWalletCard(enabledWalletList: List<SubProcessResponseModel.SubProcessMethod>) {
        walletCard = WalletFlow(
            this,
            binding.layoutWalletCard,
            getPaymentRequest(),
            merchantSettingNonNull,
            enabledWalletList,
            { amount, paymentRequestModel ->
                findNavController().navigate(
                    HomeFragmentDirections.actionHomeToPayment(
                        amount.toString(),
                        ProcessMethod.Wallets,
                        paymentRequestModel
                    )
                )
            },
            {
                savedOptionsCard?.collapse()
                netBankingCard?.collapse()
            }
        )
    }

    /*endregion*/

    /*region on-activity-result*/

    private var activityLauncher: ActivityResultLauncher<Intent>? =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Registered as a property initializer so the launcher exists before the fragment
                // is created, as the Activity Result API requires. A missing ocr_result extra
                // becomes an empty string and is dropped, as is any result that arrives before a
                // card flow was started.
                val data = result.data?.getStringExtra("ocr_result") ?: ""
                paymentFlow?.let { cardFlow ->
                    if (data.isNotBlank()) {
                        cardFlow.onOcrResult(data)
                    }
                }
            }
        }

    /**
     * Exposes the launcher through the base fragment's override, so a scan result delivered to it
     * reaches the current card flow.
     */
    override fun getActivityResultLauncher() = activityLauncher

    /*endregion*/

}
