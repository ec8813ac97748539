/*
 * Holds compile-time constants in a companion object: per-environment gateway and API base URLs,
 * separator strings, retry limits, environment names, paging sizes, and token and code lengths.
 */
package quarofen

class PaymentConfig {
    companion object {
        const val VERSION = "1.2.2"

        /**
         * The urls for gateway
         *
         */
        const val DEV_GATEWAY_URL = "https://gateway-dev.example/dev/"
        const val UAT_API_URL = "https://api.uat.payments.example/"
        const val SECURE_API_URL = "https://secure-api.payments.example/"
        const val UAT_PAYMENTS_DUMMY_URL = "https://checkout.uat.payments.example/#/dummy"

        const val PATH_SEPARATOR = "/"
        const val AT_SEPARATOR = "@"

        const val MAX_RETRIES = 5
        const val RETRY_DELAY = 3

        /**
         * The value for environments
         *
         */
        const val ENV_DEV = "dev"
        const val ENV_UAT = "uat"
        const val ENV_PROD = "prod"

        /**
         * PAGE_SIZE and MAX_PAGE_SIZE are both 50, so the default page size already equals the
         * upper bound.
         */
        const val PAGE_SIZE = 50
        const val MAX_PAGE_SIZE = 50

        const val TOKEN_LENGTH = 14
        const val CODE_LENGTH = 5
    }
}
