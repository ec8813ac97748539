/*
 * Keeps the map's iteration order; an empty map gives an empty list.
 */
package quarofen

import net.lordenix.payments.data.remote.request.PaymentRequestModel.CustomField

/** Turns the configured custom fields into the payment request's name/value list. */
object CustomFieldsMapper {
    fun map(fields: Map<String, String>) = fields.map { (name, value) -> CustomField(name, value) }
}
