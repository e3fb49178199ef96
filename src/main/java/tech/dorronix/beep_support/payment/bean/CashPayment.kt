/*
 * Immutable record of a cash payment's item, price and date, all held as strings.
 */
package tech.dorronix.beep_support.payment.bean

data class CashPayment(
    val item: String,
    val price: String,
    val date: String
)
