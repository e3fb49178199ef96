/*
 * Mutable holder for one reader's name and integer status.
 */
package tech.dorronix.beep_support.telemetry.bean

class ReaderStatusInfo(
    var readerName: String? = null,
    var status: Int = 0
)
