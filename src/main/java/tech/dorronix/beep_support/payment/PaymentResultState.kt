/*
 * Result stages passed to paymentUpdate: info, success, complete or cancel.
 */
package tech.dorronix.beep_support.payment

enum class PaymentResultState{
    PAYMENT_INFO,
    PAYMENT_SUCCESS,
    PAYMENT_COMPLETE,
    PAYMENT_CANCEL;
}
