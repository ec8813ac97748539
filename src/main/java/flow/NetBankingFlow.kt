/*
 * Fixes SubProcessFlow to the NetBanking method with the net banking title and select-bank label.
 * A chosen bank is handed on as tender JSON holding that method and the bank's code.
 */
package flow

import base.BaseFragment
import databinding.LayoutOptionsCardBinding
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.data.remote.response.SubProcessResponseModel.SubProcessMethod
import net.lordenix.payments.domain.enums.ProcessMethod

class NetBankingFlow(
    fragment: BaseFragment,
    binding: LayoutOptionsCardBinding,
    request: PaymentRequestModel,
    settings: SettingResponseModel,
    banks: List<SubProcessMethod>,
    onProceed: (Double, PaymentRequestModel) -> Unit,
    onExpand: () -> Unit
) : SubProcessFlow(
    fragment, binding, request, settings, banks, ProcessMethod.NetBanking,
    R.string.str_ap_net_banking, R.string.str_ap_select_bank, onProceed, onExpand
)
