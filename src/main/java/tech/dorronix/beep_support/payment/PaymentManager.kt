/*
 * Runs payments over one WebSocket and passes the REST calls for payment options and cash sales to
 * PaymentLoader. Each outgoing request is a PaymentMessage serialized with Gson and stamped with
 * paymentStatus. socketListener decodes each incoming frame and hands it to the one
 * PaymentResultListener, as an update or, if the frame carries an error, as a failure.
 */
package tech.dorronix.beep_support.payment

import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import tech.dorronix.beep_support.BeepManager
import tech.dorronix.beep_support.internet.ResponseListenerImpl
import tech.dorronix.beep_support.payment.bean.CashPayment
import tech.dorronix.beep_support.payment.bean.PaymentMessage
import tech.dorronix.beep_support.util.Constants

/**
 * Process-wide holder of the payment socket; use getInstance rather than the constructor.
 */
class PaymentManager {

    private val paymentLoader by lazy {
        PaymentLoader()
    }

    private val gson = Gson()
    private val client = OkHttpClient()

    /**
     * Written from caller threads and from OkHttp's listener thread, hence volatile; non-null only
     * means a socket was created, since newWebSocket returns before the handshake ends.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * Read by send at the moment of sending; cancel, confirm and refund all send empty data, so
     * this field alone tells the backend which one it is.
     */
    private var paymentStatus = PaymentState.REQUEST
    private var paymentResultListener: PaymentResultListener? = null

    fun getPaymentOptionsInfo(beepConnector: BeepManager.BeepConnector) {
        paymentLoader.getPaymentOptionsInfo(object : ResponseListenerImpl<List<PaymentOptions>>() {
            override fun onSuccess(response: List<PaymentOptions>?) {
                response?.let { beepConnector.getPaymentOptionsInfo(it) }
            }
        })
    }

    fun addCashTransactionHistory(payment: CashPayment) {
        paymentLoader.addCashTransactionHistory(payment, object : ResponseListenerImpl<String>() {})
    }

    fun isSocketConnected(): Boolean = webSocket != null

    fun connectSocket(uuid: String) {
        // The beep.socketUrl setting wins over the debug or live constant; the device uuid is
        // appended, so a setting ending in /ws/core/ and uuid machine-7 give /ws/core/machine-7.
        val url = System.getProperty("beep.socketUrl")
            ?: if (BeepManager.getInstance().isDebug()) Constants.HEADLESS_DEV_URL else Constants.HEADLESS_LIVE_URL
        webSocket = client.newWebSocket(Request.Builder().url(url + uuid).build(), socketListener)
    }

    fun disConnectSocket() {
        webSocket?.close(1000, null)
        webSocket = null
    }

    fun setPaymentStatus(paymentStatus: PaymentState) {
        this.paymentStatus = paymentStatus
    }

    fun addPaymentResultListener(paymentResultListener: PaymentResultListener) {
        this.paymentResultListener = paymentResultListener
    }

    fun request(transactionInfo: Array<out Any?>) {
        send(transactionInfo.toList())
    }

    fun cancel() {
        send(emptyList())
    }

    fun confirm() {
        send(emptyList())
    }

    fun refund() {
        send(emptyList())
    }

    private fun send(data: List<Any?>) {
        // A null socket counts as not sent, as does send returning false, which OkHttp does once
        // the socket is closing or its queue is full.
        val sent = webSocket?.send(gson.toJson(PaymentMessage(paymentStatus.name, data))) ?: false
        if (!sent) {
            paymentResultListener?.paymentFailure("Payment socket is not connected")
        }
    }

    private val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = gson.fromJson(text, PaymentMessage::class.java)
            val error = message.error
            // A frame with an error is reported as a failure alone; otherwise state must be
            // present and name a PaymentResultState, or !! and valueOf throw, and null data
            // entries are dropped.
            if (error != null) {
                paymentResultListener?.paymentFailure(error)
            } else {
                paymentResultListener?.paymentUpdate(
                    PaymentResultState.valueOf(message.state!!),
                    *message.data.orEmpty().filterNotNull().toTypedArray()
                )
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closed(webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            closed(webSocket)
            paymentResultListener?.paymentFailure("Payment socket failure: ${t.message}")
        }

        // A socket that closes after being replaced leaves the newer one alone.
        private fun closed(webSocket: WebSocket) {
            if (this@PaymentManager.webSocket === webSocket) {
                this@PaymentManager.webSocket = null
            }
        }
    }

    companion object {
        @Volatile
        private var instance: PaymentManager? = null

        fun getInstance(): PaymentManager {
            // Double-checked: the volatile read skips the lock once the instance is set, and the
            // second check inside stops two threads from both creating one.
            return instance ?: synchronized(this) {
                instance ?: PaymentManager().also { instance = it }
            }
        }
    }
}
