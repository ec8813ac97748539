/*
 * Supplies the shared card behaviour for saved options, banks and wallets, along with the
 * tenderInfo JSON helper that every flow uses. All wiring happens in init, so subclasses only name
 * options and act on a choice. Because init calls the abstract optionName, an override must not
 * read its own subclass properties, which are still unset at that point.
 */
package flow

import android.view.View
import android.widget.RadioButton
import base.BaseFragment
import databinding.LayoutOptionsCardBinding
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.SettingResponseModel
import net.lordenix.payments.domain.enums.ProcessMethod
import org.json.JSONObject
import quarofen.PaymentHelper

/** The tender info that a flow hands on, as JSON, before the processing screen encrypts it. */
internal fun tenderInfo(method: ProcessMethod, vararg fields: Pair<String, String>) =
    JSONObject(mapOf("method" to method.value, *fields)).toString()

/**
 * An expandable card listing [options] as radio buttons. Its header opens it (and [onExpand]
 * closes the others); Proceed hands the chosen option to [onOptionChosen], or asks for one.
 */
abstract class OptionsCardFlow<T>(
    protected val fragment: BaseFragment,
    private val binding: LayoutOptionsCardBinding,
    protected val request: PaymentRequestModel,
    settings: SettingResponseModel,
    private val options: List<T>,
    title: Int,
    label: Int,
    private val onExpand: () -> Unit
) {
    init {
        val context = fragment.requireContext()
        binding.tvTitle.setText(title)
        binding.tvLabel.setText(label)
        binding.btnProceed.text = context.getString(R.string.str_ap_pay) + " " +
            PaymentHelper.formatAmount(request.amount, settings)
        options.forEach { option ->
            binding.rgOptions.addView(RadioButton(context).apply {
                // RadioGroup tracks the checked button by id, so each button needs a unique one;
                // buttons are added in the same order as options, which Proceed relies on.
                id = View.generateViewId()
                text = optionName(option)
            })
        }
        // With no options the card is hidden, so its header can never be tapped.
        binding.root.visibility = if (options.isEmpty()) View.GONE else View.VISIBLE
        binding.layoutHeader.setOnClickListener {
            if (binding.layoutContent.visibility == View.VISIBLE) collapse() else expand()
        }
        binding.btnProceed.setOnClickListener {
            // Maps the checked id back to a position. With nothing checked, the id is -1,
            // findViewById returns null and indexOfChild gives -1; with the third button checked
            // it gives 2, and options[2] is used. This holds only while rgOptions contains just
            // the buttons added above.
            val checked = binding.rgOptions.indexOfChild(binding.rgOptions.findViewById(binding.rgOptions.checkedRadioButtonId))
            if (checked < 0) {
                fragment.showSnackbar(context.getString(R.string.str_ap_select_an_option))
            } else {
                onOptionChosen(options[checked])
            }
        }
    }

    protected abstract fun optionName(option: T): String

    protected abstract fun onOptionChosen(option: T)

    private fun expand() {
        onExpand()
        binding.layoutContent.visibility = View.VISIBLE
    }

    fun collapse() {
        binding.layoutContent.visibility = View.GONE
    }
}
