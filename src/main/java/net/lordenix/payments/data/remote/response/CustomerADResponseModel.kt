/*
 * Holds the customer accounts the gateway returns, each able to say whether it is active and
 * whether it is a UPI id.
 */
package net.lordenix.payments.data.remote.response

import net.lordenix.payments.domain.enums.ProcessMethod

/**
 * The list is nullable, so callers must treat a missing list as no accounts.
 */
data class CustomerADResponseModel(val customerAccounts: List<CustomerAccount>?) {
    /** A saved UPI id or card; [processMethod] is a [ProcessMethod] value, [status] "Active" or not. */
    data class CustomerAccount(
        val accountId: String,
        val processMethod: String,
        val displayName: String,
        val status: String
    ) {
        /**
         * Exact, case-sensitive match, so "active" counts as not active.
         */
        fun isActive() = status == "Active"
        fun isUPIId() = processMethod == ProcessMethod.UPI.value
    }
}
