/*
 * Transaction status codes; the receipt screen maps a code to its name.
 */
package net.lordenix.payments.domain.enums

enum class PaymentStatus(val code: Int) {
    Posted(1),
    Authorized(2),
    Failed(3)
}
