/*
 * Sub-methods, by code and name, that the gateway offers under one process method.
 */
package net.lordenix.payments.data.remote.response

data class SubProcessResponseModel(val processMethod: String, val subProcessMethod: List<SubProcessMethod>) {
    data class SubProcessMethod(val code: String, val name: String)
}
