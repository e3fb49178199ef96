/*
 * Holds one device id as a mutable, non-null string.
 */
package tech.dorronix.beep_support.telemetry.bean

class DeviceID(
    var id: String)
