/*
 * Serves as a single entry point that passes a host-supplied connector into the HTTP, telemetry
 * and payment singletons. register must run first: it stores the uuid, debug flag and connector,
 * then sets up the HTTP layer and either registers the device or, when keys are already stored,
 * fetches payment options. updateStatus records the machine state and opens or closes the payment
 * socket. requestPayment forwards to PaymentManager only when a listener has been added and the
 * machine is READY.
 */
package tech.dorronix.beep_support

import java.io.InputStream
import java.io.OutputStream

import tech.dorronix.beep_support.internet.RetrofitServerManager
import tech.dorronix.beep_support.payment.PaymentManager
import tech.dorronix.beep_support.payment.PaymentOptions
import tech.dorronix.beep_support.payment.PaymentResultListener
import tech.dorronix.beep_support.payment.PaymentState
import tech.dorronix.beep_support.payment.bean.CashPayment
import tech.dorronix.beep_support.serial.SerialPort
import tech.dorronix.beep_support.telemetry.MachineState
import tech.dorronix.beep_support.telemetry.TelemetryManager
import tech.dorronix.beep_support.telemetry.bean.DeviceID
import tech.dorronix.beep_support.util.Constants
import tech.dorronix.beep_support.util.Utils

class BeepManager {
    fun isDebug(): Boolean {
        return isDebug
    }

    private var isDebug = false
    private lateinit var uuid: String
    private lateinit var beepConnector: BeepConnector
    private lateinit var telemetryManager: TelemetryManager
    private lateinit var paymentManager: PaymentManager

    private var paymentResultListener: PaymentResultListener? = null

    /**
     * RetrofitServerManager.init reads the stored keys, the uuid and this singleton's debug flag,
     * so register must set all three before this call.
     */
    private fun initialization() {

        RetrofitServerManager.getInstance().init(beepConnector, uuid)



        telemetryManager = TelemetryManager.getInstance()

        paymentManager = PaymentManager.getInstance()

        registerDevice()
    }

    private fun registerDevice() {
        val aesKey = beepConnector.secureRetrieve(Constants.AES_KEY) as? String
        val nonce = beepConnector.secureRetrieve(Constants.NONCE) as? String

        // Only whether each secret is stored reaches the log, never its value.
        Utils.printLog("aesKey" + (aesKey != null) + "+~~~none" + (nonce != null))

        // Registration runs only when neither secret is stored. If just one is stored, for example
        // aesKey present and nonce null, the else branch fetches payment options, even though
        // RetrofitServerManager.init added no device token in that case.
        if (aesKey == null && nonce == null) {
            telemetryManager.registerDevice(DeviceID(uuid))
        } else {
            Utils.printLog("already registered")
            getPaymentOptionsInfo()
        }
    }

    fun getPaymentOptionsInfo() {
        paymentManager.getPaymentOptionsInfo(beepConnector)
    }

    fun addCashTransactionHistory(payment: CashPayment) {
        paymentManager.addCashTransactionHistory(payment)
    }

    /**
     * The state is stored before the socket step and the report, so a requestPayment that follows
     * sees it at once. READY connects only when the socket is not already connected, ERROR
     * disconnects, and other states leave the socket unchanged.
     */
    fun updateStatus(machineStatus: MachineState, description: String) {
        telemetryManager.machineState = machineStatus

        when (machineStatus) {
            MachineState.READY -> {
                if (!paymentManager.isSocketConnected()) {
                    connectPaymentSocket(uuid)
                }
            }
            MachineState.ERROR -> {
                paymentManager.disConnectSocket()
            }
            else -> {}
        }
        telemetryManager.updateStatus(machineStatus, description)
    }

    fun connectPaymentSocket(uuid: String) {
        paymentManager.connectSocket(uuid)
    }

    /**
     * checkNotNull throws IllegalStateException when no listener was added. A machine that is not
     * READY gets a failure callback, and the payment status stays unchanged. Otherwise the status
     * and listener are passed on before the matching action runs, and only REQUEST receives
     * transactionInfo.
     */
    fun requestPayment(paymentStatus: PaymentState, vararg transactionInfo: Any?) {
        checkNotNull(paymentResultListener) { "please register addPaymentListener before call requestPayment" }

        if (telemetryManager.machineState != MachineState.READY) {
            paymentResultListener?.paymentFailure("Machine State is not Ready,Please check Machine")

        } else {
            PaymentManager.getInstance()
                .setPaymentStatus(paymentStatus)
            PaymentManager.getInstance()
                .addPaymentResultListener(paymentResultListener!!)

            when (paymentStatus) {
                PaymentState.REQUEST -> {
                    PaymentManager.getInstance().request(transactionInfo)
                }
                PaymentState.CANCEL -> {
                    PaymentManager.getInstance().cancel()
                }
                PaymentState.CONFIRM -> {
                    PaymentManager.getInstance().confirm()
                }
                PaymentState.REFUND -> {
                    PaymentManager.getInstance().refund()
                }
            }
        }


    }

    /**
     * Replaces any earlier listener. Only the latest one is handed to PaymentManager, on the next
     * requestPayment.
     */
    fun addPaymentListener(paymentResultListener: PaymentResultListener) {
        this.paymentResultListener = paymentResultListener
    }

    fun register(
        uuid: String,
        isDebug: Boolean,
        serialPortLists: List<SerialPort>,
        beepConnector: BeepConnector
    ) {
        Utils.printLog("init success")
        this.uuid = uuid
        // This flag must be set before initialization, because RetrofitServerManager.init reads it
        // to decide on body logging.
        this.isDebug = isDebug
        this.beepConnector = beepConnector
        initialization()
    }

    /**
     * Hooks the host supplies. secureRetrieve returns Any?, and callers here keep the value only
     * when it is a String, so any other type counts as not stored.
     */
    interface BeepConnector {
        fun getPaymentOptionsInfo(paymentOptions: List<PaymentOptions>)

        fun secureStore(key: String, value: String)

        fun secureRetrieve(key: String): Any?

        fun accessSerialPort(serialPort: SerialPort): Pair<InputStream, OutputStream>?
    }

    companion object {
        @Volatile
        private var instance: BeepManager? = null

        fun getInstance(): BeepManager {
            return instance ?: synchronized(this) {
                instance ?: BeepManager().also { instance = it }
            }
        }
    }
}
