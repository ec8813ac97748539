/*
 * Request types; Sale, the only one, carries code 1 for receipt requests.
 */
package net.lordenix.payments.domain.enums

/** The merchant's request type: [value] names it in settings requests, [code] in receipt requests. */
enum class RequestType(val value: String, private val typeCode: Int) {
    Sale("Sale", 1);

    fun code() = typeCode
}
