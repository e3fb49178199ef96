/*
 * String constants for cipher map keys and the WebSocket endpoints.
 */
package tech.dorronix.beep_support.util

class Constants {
    companion object {

        // Cipher Constants
        const val AES_KEY = "aesKey"

        const val NONCE = "none"

        /**
         * Secure WebSocket (wss) endpoints for the development and live environments.
         */
        const val HEADLESS_DEV_URL = "wss://dev.service.example/ws/core/"
        const val HEADLESS_LIVE_URL = "wss://api.service.example/ws/core/"
    }
}
