package tech.dorronix.beep_support.payment.bean

/**
 * A payment socket frame: state and data, or error alone; null fields are left out of the JSON.
 */
class PaymentMessage(
    var state: String? = null,
    var data: List<Any?>? = null,
    var error: String? = null)
