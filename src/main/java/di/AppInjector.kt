/*
 * Keeps one AppComponent per payment. init builds a repository for the request's environment, and
 * each inject hands a fragment a view model over that same repository, so both screens and
 * BaseFragment's session share one store. A later init replaces the component, and only fragments
 * injected after that see the new repository.
 */
package di

import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.ui.fragment.HomeFragment
import net.lordenix.payments.ui.fragment.WaitingFragment
import network.PaymentRepository
import quarofen.PaymentHelper
import viewmodel.HomeViewModel
import viewmodel.PaymentViewModel

/** Builds the SDK's object graph for one payment and fills the fragments' @Inject fields. */
object AppInjector {

    class AppComponent(request: PaymentRequestModel) {
        val repository = PaymentRepository(PaymentHelper.gatewayUrl(request.environment), request)

        internal fun inject(fragment: HomeFragment) {
            fragment.viewModel = HomeViewModel(repository)
        }

        fun inject(fragment: WaitingFragment) {
            fragment.viewModel = PaymentViewModel(repository)
        }
    }

    private var component: AppComponent? = null

    /** Called by the SDK's activity with the merchant's request, before any fragment is created. */
    fun init(request: PaymentRequestModel) {
        component = AppComponent(request)
    }

    /**
     * Throws IllegalStateException before init has run.
     */
    fun component() = checkNotNull(component) { "AppInjector.init was not called" }
}
