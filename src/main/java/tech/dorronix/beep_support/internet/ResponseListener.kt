/*
 * Callback pair for a request's outcome; both arguments are nullable.
 */
package tech.dorronix.beep_support.internet

interface ResponseListener<in T> {
    fun onSuccess(response: T?)
    fun onFailure(t: Throwable?)
}
