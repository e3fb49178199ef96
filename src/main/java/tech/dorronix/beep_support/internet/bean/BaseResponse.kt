/*
 * Typed server reply envelope; isSuccess is true only when status equals 200.
 */
package tech.dorronix.beep_support.internet.bean

data class BaseResponse<T>(
    var status: Int,
    var message: String,
    var data: T,
) {
    fun isSuccess(): Boolean = (status == 200)
}
