/*
 * Holds the SDK config in a process-wide singleton, and every query reads it fresh. Results change
 * as soon as setSdkConfig runs; before that, both flags are false and the fields and colours are
 * null.
 */
package config

import net.lordenix.payments.data.remote.response.SdkEndPointsResponseModel

/** The features and look that the gateway's SDK end points turn on for this merchant. */
object AppConfig {

    private var sdkConfig: SdkEndPointsResponseModel? = null

    fun setSdkConfig(config: SdkEndPointsResponseModel) {
        sdkConfig = config
    }

    fun sdkConfig() = sdkConfig

    fun isCustomerProfileEnabled() = sdkConfig?.customerProfileEnabled == true

    fun isCustomFieldsEnabled() = sdkConfig?.customFieldsEnabled == true

    fun customFields() = sdkConfig?.customFields

    fun themeColors() = sdkConfig?.themeColors
}
