/*
 * Gives listeners a no-op success handler. On failure it prints the code and message only for a
 * Fault and prints nothing for other throwables.
 */
package tech.dorronix.beep_support.internet

abstract class ResponseListenerImpl<in T> : ResponseListener<T> {

    override fun onSuccess(response: T?) {}

    private val TAG = ResponseListenerImpl::class.java.simpleName

    override fun onFailure(t: Throwable?) {
        if (t is Fault) {
            println("$TAG errorCode=${t.errCode} errorMessage=${t.errorMessage}")
        }
    }

}
