/*
 * Mutable holder pairing an AES key string with a nonce string.
 */
package tech.dorronix.beep_support.telemetry.bean

class DeviceSetup(
    var aesKey: String,
    var once: String)
