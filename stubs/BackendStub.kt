/*
 * Stand-in for the device backend (REST) and the payment service (WebSocket) that the library
 * talks to, which cannot be had here. OkHttp's MockWebServer serves it on this machine; start()
 * points the library at it through the beep.baseUrl and beep.socketUrl settings.
 * It is a billing stand-in: it never marks a payment paid by itself; only a test's own call to
 * pay() does.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStub : Dispatcher() {

    class Payment(val data: JsonArray) {
        @Volatile var paid = false
    }

    /** What the stand-in keeps for one registered device, in arrival order. */
    class Device(val id: String, val aesKey: String, val once: String) {
        val statuses = LinkedBlockingQueue<JsonObject>()
        val cashHistory = LinkedBlockingQueue<JsonObject>()
        val socketEvents = LinkedBlockingQueue<String>()
        @Volatile var socket: WebSocket? = null
        @Volatile var payment: Payment? = null
    }

    val devices = ConcurrentHashMap<String, Device>()
    val server = MockWebServer()
    private val random = SecureRandom()
    private val paymentOptions = JsonParser.parseString(
        """[{"icon":"card.png","name":"Card"},{"icon":"qr.png","name":"QR"}]""")

    fun start() {
        server.dispatcher = this
        server.start()
        System.setProperty("beep.baseUrl", server.url("/").toString())
        System.setProperty("beep.socketUrl", server.url("/ws/core/").toString().replaceFirst("http", "ws"))
    }

    /** Issues the device a random 16-character AES key and 12-character nonce. */
    fun register(id: String): Device = Device(id, randomText(16), randomText(12)).also { devices[id] = it }

    /** The customer pays the device's open payment. */
    fun pay(id: String) {
        val device = devices.getValue(id)
        val payment = checkNotNull(device.payment) { "no payment open for $id" }
        payment.paid = true
        device.socket?.send(frame("PAYMENT_SUCCESS", payment.data))
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        if (path.startsWith("/ws/core/")) {
            val device = devices[path.removePrefix("/ws/core/")] ?: return MockResponse().setResponseCode(404)
            return MockResponse().withWebSocketUpgrade(PaymentSocket(device))
        }
        if (path == "/device/register") {
            val device = register(body(request)["id"].asString)
            return reply(200, "registered", JsonObject().apply {
                addProperty("aesKey", device.aesKey)
                addProperty("once", device.once)
            })
        }
        val device = authorizedDevice(request) ?: return reply(401, "unauthorized device", null)
        return when ("${request.method} $path") {
            "POST /register" -> {
                device.statuses.put(body(request))
                reply(200, "ok", JsonPrimitive("status kept"))
            }
            "GET /payment/options" -> reply(200, "ok", paymentOptions)
            "POST /payment/cash" -> {
                device.cashHistory.put(body(request))
                reply(200, "ok", JsonPrimitive("cash recorded"))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The device whose key and nonce decrypt the token to its own id, if any. */
    private fun authorizedDevice(request: RecordedRequest): Device? {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Device ") } ?: return null
        val sealed = runCatching { Base64.getDecoder().decode(token.removePrefix("Device ")) }.getOrNull() ?: return null
        return devices.values.firstOrNull { device ->
            runCatching {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(device.aesKey.toByteArray(), "AES"),
                    GCMParameterSpec(128, device.once.toByteArray()))
                String(cipher.doFinal(sealed)) == device.id
            }.getOrDefault(false)
        }
    }

    private inner class PaymentSocket(private val device: Device) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            device.socket = webSocket
            device.socketEvents.put("open")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            device.socketEvents.put("closed")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            val state = message["state"].asString
            val payment = device.payment
            val answer = when (state) {
                "REQUEST" -> frame("PAYMENT_INFO", message["data"].asJsonArray)
                    .also { device.payment = Payment(message["data"].asJsonArray) }
                "CANCEL" -> frame("PAYMENT_CANCEL", payment?.data ?: JsonArray()).also { device.payment = null }
                "CONFIRM", "REFUND" -> if (payment?.paid == true) {
                    device.payment = null
                    frame(if (state == "CONFIRM") "PAYMENT_COMPLETE" else "PAYMENT_CANCEL", payment.data)
                } else {
                    errorFrame("no paid payment to ${state.lowercase()}")
                }
                else -> errorFrame("unknown state $state")
            }
            webSocket.send(answer)
        }
    }

    private fun frame(state: String, data: JsonArray) =
        JsonObject().apply { addProperty("state", state); add("data", data) }.toString()

    private fun errorFrame(text: String) = JsonObject().apply { addProperty("error", text) }.toString()

    private fun body(request: RecordedRequest) = JsonParser.parseString(request.body.readUtf8()).asJsonObject

    private fun reply(status: Int, message: String, data: JsonElement?) = MockResponse()
        .setHeader("Content-Type", "application/json")
        .setBody(JsonObject().apply {
            addProperty("status", status)
            addProperty("message", message)
            add("data", data)
        }.toString())

    private fun randomText(length: Int) = String(CharArray(length) { LETTERS[random.nextInt(LETTERS.length)] })

    companion object {
        private const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
