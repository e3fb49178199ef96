/*
 * Callback for payment progress, with a result state plus any extra values, or a failure message.
 */
package tech.dorronix.beep_support.payment

interface PaymentResultListener {
    fun paymentUpdate(paymentState: PaymentResultState, vararg any: Any)

    fun paymentFailure(errorMessage: String)
}
