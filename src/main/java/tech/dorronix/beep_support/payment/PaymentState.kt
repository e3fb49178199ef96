/*
 * Payment states: request, cancel, confirm or refund.
 */
package tech.dorronix.beep_support.payment

enum class PaymentState{
    REQUEST,
    CANCEL,
    CONFIRM,
    REFUND;
}
