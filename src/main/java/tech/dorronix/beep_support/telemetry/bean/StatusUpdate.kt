/*
 * Mutable status snapshot with memory, battery, a device key, a status and code per manager
 * (statuses default to -1, codes to 0) and per-reader statuses.
 */
package tech.dorronix.beep_support.telemetry.bean

class StatusUpdate(
    var memoryStatus: String? = null,
    var deviceBattery: Double = 0.0,
    var pushyDeviceKey: String = "",

    var vmManagerStatus: Int = -1,
    var vmManagerStatusCode: Int = 0,

    var readerManagerStatus: Int = -1,
    var readerManagerStatusCode: Int = 0,

    var paymentManagerStatus: Int = -1,
    var paymentManagerStatusCode: Int = 0,

    var readerStatuses: ArrayList<ReaderStatusInfo> = arrayListOf(),

    var telemetryManagerStatus: Int = -1,
    var telemetryManagerStatusCode: Int = 0
)
