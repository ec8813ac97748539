package net.lordenix.payments.domain.enums

/**
 * Payment methods, each with the string that the gateway uses for it.
 */
enum class ProcessMethod(val value: String) {
    UPI("UPI"),
    CardNotPresent("CardNotPresent"),
    CardPresent("CardPresent"),
    NetBanking("NetBanking"),
    Wallets("Wallets")
}
