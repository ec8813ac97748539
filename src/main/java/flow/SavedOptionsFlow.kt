/*
 * Lists saved accounts by display name. On Proceed it finds the ProcessMethod whose value equals
 * the account's processMethod and builds tender JSON with that method and the account id. It also
 * passes the method on, so the caller can route each saved account by its own method.
 */
package flow

import base.BaseFragment
import databinding.LayoutOptionsCardBinding
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.CustomerADResponseModel.CustomerAccount
import net.lordenix.payments.data.remote.response.SdkEndPointsResponseModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.domain.enums.ProcessMethod

/** The customer's saved UPI ids and cards; the chosen account's id is the tender, with its own method. */
class SavedOptionsFlow(
    fragment: BaseFragment,
    binding: LayoutOptionsCardBinding,
    request: PaymentRequestModel,
    settings: SettingResponseModel,
    sdkConfig: SdkEndPointsResponseModel,
    accounts: List<CustomerAccount>,
    private val onProceed: (Double, PaymentRequestModel, ProcessMethod) -> Unit,
    onExpand: () -> Unit
) : OptionsCardFlow<CustomerAccount>(
    fragment, binding, request, settings, accounts,
    R.string.str_ap_saved_options, R.string.str_ap_select_saved_option, onExpand
) {
    override fun optionName(option: CustomerAccount) = option.displayName

    override fun onOptionChosen(option: CustomerAccount) {
        // first throws NoSuchElementException when no ProcessMethod has a matching value.
        val method = ProcessMethod.values().first { it.value == option.processMethod }
        onProceed(request.amount, request.copy(encryptedTenderInfo = tenderInfo(method, "accountId" to option.accountId)), method)
    }
}
