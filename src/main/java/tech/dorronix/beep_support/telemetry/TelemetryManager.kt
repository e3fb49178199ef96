/*
 * Process-wide singleton that passes registration and status calls to one lazily built
 * TelemetryLoader. It also holds machineState, which registration reads to decide whether to open
 * the payment socket.
 */
package tech.dorronix.beep_support.telemetry

import tech.dorronix.beep_support.telemetry.bean.DeviceID

class TelemetryManager {

    private val telemetryLoader by lazy {
        TelemetryLoader()
    }

    /**
     * Starts as ERROR, so registration opens no socket until this is set to READY.
     */
    var machineState: MachineState = MachineState.ERROR

    fun updateStatus(machineStatus: MachineState, description: String){
        telemetryLoader.updateStatus(machineStatus, description)
    }

    fun registerDevice(id: DeviceID){
        telemetryLoader.registerDevice(id)
    }

    companion object {
        @Volatile
        private var instance: TelemetryManager? = null

        fun getInstance(): TelemetryManager {
            return instance ?: synchronized(this) {
                instance ?: TelemetryManager().also { instance = it }
            }
        }
    }
}
