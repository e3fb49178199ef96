/*
 * Tests the library end to end through BeepManager against BackendStub, a local MockWebServer
 * started once for the class. A Connector stands in for the app's secure storage and collects
 * payment options, and a shared listener turns payment callbacks into strings in one queue. Each
 * wait polls for at most 10 s and fails with a message rather than hanging. Each test first drains
 * the server's recorded requests, so registration checks see only its own.
 */
package tech.dorronix.beep_support

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows
import stubs.BackendStub
import tech.dorronix.beep_support.internet.Fault
import tech.dorronix.beep_support.internet.PreviewLoad
import tech.dorronix.beep_support.internet.RetrofitServerManager
import tech.dorronix.beep_support.internet.bean.BaseResponse
import tech.dorronix.beep_support.payment.PaymentManager
import tech.dorronix.beep_support.payment.PaymentOptions
import tech.dorronix.beep_support.payment.PaymentResultListener
import tech.dorronix.beep_support.payment.PaymentResultState
import tech.dorronix.beep_support.payment.PaymentState
import tech.dorronix.beep_support.payment.bean.CashPayment
import tech.dorronix.beep_support.serial.SerialPort
import tech.dorronix.beep_support.telemetry.MachineState

/**
 * Runs BeepManager as an app does, against the stand-in backend. The library's managers are
 * process-wide singletons, so the tests run in order and each leaves the payment socket closed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class BeepManagerTest {

    /**
     * Keeps stored keys in the given map, so a test can prefill it or read what registration
     * stored.
     */
    private class Connector(val store: MutableMap<String, String> = ConcurrentHashMap()) : BeepManager.BeepConnector {
        val options = LinkedBlockingQueue<List<PaymentOptions>>()
        override fun getPaymentOptionsInfo(paymentOptions: List<PaymentOptions>) = options.put(paymentOptions)
        override fun secureStore(key: String, value: String) { store[key] = value }
        override fun secureRetrieve(key: String): Any? = store[key]
        override fun accessSerialPort(serialPort: SerialPort): Pair<InputStream, OutputStream>? = null
    }

    /**
     * The same singleton in every test, so listener, status and socket carry over between tests.
     */
    private val beep = BeepManager.getInstance()
    private val payments = LinkedBlockingQueue<String>()
    private val listener = object : PaymentResultListener {
        override fun paymentUpdate(paymentState: PaymentResultState, vararg any: Any) =
            payments.put("$paymentState ${any.toList()}")
        override fun paymentFailure(errorMessage: String) = payments.put("failure: $errorMessage")
    }

    private fun <T> LinkedBlockingQueue<T>.next(): T = checkNotNull(poll(10, TimeUnit.SECONDS)) { "nothing arrived in 10 s" }

    /**
     * takeRequest with a zero timeout returns null once nothing is queued, which ends the
     * sequence; taken requests are removed, so each call sees only those since the last.
     */
    private fun registrationRequests(): List<RecordedRequest> =
        generateSequence { backend.server.takeRequest(0, TimeUnit.SECONDS) }
            .filter { it.path == "/device/register" }.toList()

    private fun assertOptionsShown(connector: Connector) =
        assertEquals(listOf("Card", "QR"), connector.options.next().map { it.name })

    /** Registers a device whose keys the app has already stored, and waits for its options. */
    private fun registerStored(id: String): BackendStub.Device {
        // Keys go under aesKey and none, the names the first test shows registration storing, so
        // the library skips /device/register.
        val device = backend.register(id)
        val connector = Connector(ConcurrentHashMap(mapOf("aesKey" to device.aesKey, "none" to device.once)))
        beep.register(id, false, emptyList(), connector)
        assertOptionsShown(connector)
        return device
    }

    @BeforeEach
    fun forgetEarlierRequests() {
        registrationRequests()
    }

    @Test
    @Order(1)
    fun firstRegistrationStoresIssuedKeysAndShowsOptions() {
        val connector = Connector()
        beep.register("machine-new", false, emptyList(), connector)

        // The options call is answered only with a device token the stand-in accepts.
        assertOptionsShown(connector)
        val device = backend.devices.getValue("machine-new")
        assertEquals(mapOf("aesKey" to device.aesKey, "none" to device.once), connector.store)
        assertNull(registrationRequests().single().getHeader("Authorization"))
    }

    @Test
    @Order(2)
    fun storedKeysSkipRegistrationAndStayOutOfTheLog() {
        val console = System.out
        val log = ByteArrayOutputStream()
        // Standard output is captured while registering and restored in finally, even if
        // registration fails.
        System.setOut(PrintStream(log, true))
        val device = try { registerStored("machine-stored") } finally { System.setOut(console) }
        assertEquals(emptyList<RecordedRequest>(), registrationRequests())
        assertFalse(log.toString().contains(device.aesKey) || log.toString().contains(device.once), log.toString())
    }

    @Test
    @Order(3)
    fun paymentRequestNeedsListenerAndReadyMachine() {
        // No listener has been added yet in this run, so the request throws instead of reporting a
        // failure.
        assertThrows<IllegalStateException> { beep.requestPayment(PaymentState.REQUEST, "Cola", "1.50") }

        beep.addPaymentListener(listener)
        // WARNING is not READY, so the refusal comes as a failure callback, not an exception.
        beep.updateStatus(MachineState.WARNING, "coins low")
        beep.requestPayment(PaymentState.REQUEST, "Cola", "1.50")
        assertEquals("failure: Machine State is not Ready,Please check Machine", payments.next())
    }

    @Test
    @Order(4)
    fun statusUpdatesPostTheStateAndDriveThePaymentSocket() {
        val device = registerStored("machine-status")
        beep.updateStatus(MachineState.BUSY, "vending")
        assertEquals(2, device.statuses.next()["telemetryManagerStatus"].asInt)

        beep.updateStatus(MachineState.READY, "ready")
        assertEquals("open", device.socketEvents.next())
        // A repeated READY must not open a second socket, and ERROR closes the open one.
        beep.updateStatus(MachineState.READY, "still ready")
        beep.updateStatus(MachineState.ERROR, "door open")
        // A second socket from the repeated READY would show as another "open" here.
        assertEquals("closed", device.socketEvents.next())
        // READY, READY and ERROR were posted; sorting drops their arrival order, and READY gives 0
        // and ERROR 3.
        assertEquals(listOf(0, 0, 3), List(3) { device.statuses.next()["telemetryManagerStatus"].asInt }.sorted())
    }

    @Test
    @Order(5)
    fun paymentRunsOverTheSocket() {
        registerStored("machine-pay")
        beep.addPaymentListener(listener)
        beep.updateStatus(MachineState.READY, "ready")

        beep.requestPayment(PaymentState.REQUEST, "Cola", "1.50")
        assertEquals("PAYMENT_INFO [Cola, 1.50]", payments.next())
        beep.requestPayment(PaymentState.CONFIRM)
        assertEquals("failure: no paid payment to confirm", payments.next())
        // Only this call marks the payment paid and pushes PAYMENT_SUCCESS over the socket.
        backend.pay("machine-pay")
        assertEquals("PAYMENT_SUCCESS [Cola, 1.50]", payments.next())
        beep.requestPayment(PaymentState.CONFIRM)
        assertEquals("PAYMENT_COMPLETE [Cola, 1.50]", payments.next())

        beep.requestPayment(PaymentState.REQUEST, "Water", "1.00")
        assertEquals("PAYMENT_INFO [Water, 1.00]", payments.next())
        beep.requestPayment(PaymentState.CANCEL)
        assertEquals("PAYMENT_CANCEL [Water, 1.00]", payments.next())
        // Closes the payment socket, as the class expects each test to leave it.
        beep.updateStatus(MachineState.ERROR, "done")
    }

    @Test
    @Order(6)
    fun cashSaleLandsInTheHistory() {
        val device = registerStored("machine-cash")
        beep.addCashTransactionHistory(CashPayment("Cola", "1.50", "2026-12-12"))
        // The posted CashPayment JSON has item, price and date fields holding the constructor's
        // arguments in order.
        val sale = device.cashHistory.next()
        assertEquals(listOf("Cola", "1.50", "2026-12-12"), listOf("item", "price", "date").map { sale[it].asString })
    }

    @Test
    @Order(7)
    fun interceptorSetAfterInitSignsTheCalls() {
        val device = backend.register("machine-late")
        val connector = Connector()
        RetrofitServerManager.getInstance().init(connector, device.id)
        RetrofitServerManager.getInstance().setNetworkInterceptor(device.aesKey, device.once)
        PaymentManager.getInstance().getPaymentOptionsInfo(connector)
        assertOptionsShown(connector)
    }

    @Test
    fun statusOtherThan200EndsInFault() {
        // Status 201 is not 200, so PreviewLoad throws a Fault carrying that code and message.
        val fault = assertThrows<Fault> { PreviewLoad<String>().apply(BaseResponse(201, "not stored", "")) }
        assertEquals(201 to "not stored", fault.errCode to fault.errorMessage)
    }

    companion object {
        private val backend = BackendStub()

        @JvmStatic
        @BeforeAll
        fun startBackend() = backend.start()

        @JvmStatic
        @AfterAll
        fun stopBackend() = backend.server.shutdown()
    }
}
