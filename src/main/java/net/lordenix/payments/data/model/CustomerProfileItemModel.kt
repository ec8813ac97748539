/*
 * Gson reads the JSON key isActive into active, and isActive() returns that text unchanged.
 */
package net.lordenix.payments.data.model

import com.google.gson.annotations.SerializedName

data class CustomerProfileItemModel(
    val profileId: String,
    val name: String,
    @SerializedName("isActive") private val active: String
) {
    fun isActive() = active
}
