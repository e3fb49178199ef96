/*
 * AES-GCM encryption and decryption over one shared Cipher, plus prefixed console logging.
 */
package tech.dorronix.beep_support.util

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Utils {

    companion object {

        private val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        fun useCipherForMode(mode: Int, aesKey: String, nonce: String, target: ByteArray) : ByteArray {
            // Key bytes use the default charset, and AES accepts only 16, 24 or 32 bytes.
            val aesKeySpec = SecretKeySpec(aesKey.toByteArray(), "AES")

            // The shared Cipher is re-initialised on every call, with a 128-bit tag and the nonce
            // bytes as IV.
            cipher.init(
                mode,
                aesKeySpec,
                GCMParameterSpec(128, nonce.toByteArray())
            )

            // Encrypting appends the 16-byte tag, and decrypting throws AEADBadTagException when
            // the tag fails.
            return cipher.doFinal(target)
        }


        fun printLog(message: String) {
            println("Beep~~~${message}")
        }
    }
}
