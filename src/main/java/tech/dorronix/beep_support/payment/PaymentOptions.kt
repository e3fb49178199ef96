/*
 * Holds a payment option's icon and name, printed as a brace-wrapped string.
 */
package tech.dorronix.beep_support.payment

class PaymentOptions (
    var icon : String,
    var name : String
){
    override fun toString(): String {
        return "{icon:$icon,name=$name}"
    }
}
