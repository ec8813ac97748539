/*
 * Turns OptionsCardFlow into a picker over SubProcessMethod entries, each shown by name. Proceed
 * hands on the amount with a request copy whose tender JSON holds the fixed method and the chosen
 * code; subclasses only choose the method and texts.
 */
package flow

import base.BaseFragment
import databinding.LayoutOptionsCardBinding
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.data.remote.response.SubProcessResponseModel.SubProcessMethod
import net.lordenix.payments.domain.enums.ProcessMethod

/** A card of the merchant's sub-methods (banks, wallets) of one [method]; the chosen code is the tender. */
open class SubProcessFlow(
    fragment: BaseFragment,
    binding: LayoutOptionsCardBinding,
    request: PaymentRequestModel,
    settings: SettingResponseModel,
    methods: List<SubProcessMethod>,
    private val method: ProcessMethod,
    title: Int,
    label: Int,
    private val onProceed: (Double, PaymentRequestModel) -> Unit,
    onExpand: () -> Unit
) : OptionsCardFlow<SubProcessMethod>(fragment, binding, request, settings, methods, title, label, onExpand) {

    override fun optionName(option: SubProcessMethod) = option.name

    override fun onOptionChosen(option: SubProcessMethod) {
        // copy leaves the original request unchanged, so repeated choices never pile up tender
        // info.
        onProceed(request.amount, request.copy(encryptedTenderInfo = tenderInfo(method, "code" to option.code)))
    }
}
