/*
 * Redirect sources; None, with code 0, is the only value.
 */
package net.lordenix.payments.domain.enums

/** Where a redirect payment comes from, as the gateway's page path expects it. */
enum class SourceType(val code: Int) {
    None(0)
}
