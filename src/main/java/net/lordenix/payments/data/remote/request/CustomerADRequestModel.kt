/*
 * Pairs a customer's email and phone in one immutable value.
 */
package net.lordenix.payments.data.remote.request

data class CustomerADRequestModel(val email: String, val phone: String)
