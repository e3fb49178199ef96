/*
 * Example host app: does a vending machine controller's part against the stand-in backend of
 * stubs/. Run: mvn -B -q test-compile exec:java@example -Dexec.args="machine-7 Cola 1.50"
 */
package example

import java.io.InputStream
import java.io.OutputStream
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import stubs.BackendStub
import tech.dorronix.beep_support.BeepManager
import tech.dorronix.beep_support.payment.PaymentOptions
import tech.dorronix.beep_support.payment.PaymentResultListener
import tech.dorronix.beep_support.payment.PaymentResultState
import tech.dorronix.beep_support.payment.PaymentState
import tech.dorronix.beep_support.payment.bean.CashPayment
import tech.dorronix.beep_support.serial.SerialPort
import tech.dorronix.beep_support.telemetry.MachineState

fun main(args: Array<String>) {
    // Needs at least three arguments, machine id, item and price; with fewer the destructuring
    // throws, and extra ones are ignored.
    val (machineId, item, price) = args
    val backend = BackendStub().apply { start() }
    val secureStore = ConcurrentHashMap<String, String>()
    val answers = LinkedBlockingQueue<String>()
    // Callbacks arrive on library threads and are queued; each call takes one answer, in order,
    // and waits at most 10 s for it.
    fun printNextAnswer() = println(answers.poll(10, TimeUnit.SECONDS) ?: "no answer in 10 s")

    val beep = BeepManager.getInstance()
    beep.register(machineId, false, emptyList(), object : BeepManager.BeepConnector {
        override fun getPaymentOptionsInfo(paymentOptions: List<PaymentOptions>) {
            answers.put("payment options: $paymentOptions")
        }
        override fun secureStore(key: String, value: String) { secureStore[key] = value }
        override fun secureRetrieve(key: String): Any? = secureStore[key]
        override fun accessSerialPort(serialPort: SerialPort): Pair<InputStream, OutputStream>? = null
    })
    printNextAnswer()

    // Added before the first payment request, which the test shows throws IllegalStateException
    // when no listener is set.
    beep.addPaymentListener(object : PaymentResultListener {
        override fun paymentUpdate(paymentState: PaymentResultState, vararg any: Any) {
            answers.put("payment update: $paymentState ${any.toList()}")
        }
        override fun paymentFailure(errorMessage: String) { answers.put("payment failure: $errorMessage") }
    })
    beep.requestPayment(PaymentState.REQUEST, item, price)
    printNextAnswer()
    // READY opens the payment socket, as the test shows, so the second request is answered over
    // it.
    beep.updateStatus(MachineState.READY, "ready to sell")
    beep.requestPayment(PaymentState.REQUEST, item, price)
    printNextAnswer()
    beep.requestPayment(PaymentState.CANCEL)
    printNextAnswer()

    beep.addCashTransactionHistory(CashPayment(item, price, LocalDate.now().toString()))
    beep.updateStatus(MachineState.BUSY, "vending")
    beep.updateStatus(MachineState.ERROR, "door open")

    // Three statuses were posted, READY, BUSY and ERROR; the test sorts such values, so their
    // arrival order isn't relied on.
    val device = backend.devices.getValue(machineId)
    repeat(3) {
        println("stand-in status: ${device.statuses.poll(10, TimeUnit.SECONDS)?.get("telemetryManagerStatus")}")
    }
    println("stand-in cash history: ${device.cashHistory.poll(10, TimeUnit.SECONDS)}")
    backend.server.shutdown()
    exitProcess(0)
}
