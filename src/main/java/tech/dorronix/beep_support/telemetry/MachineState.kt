/*
 * Machine states; TelemetryLoader sends a state's ordinal, so reordering them changes the values
 * sent.
 */
package tech.dorronix.beep_support.telemetry

enum class MachineState {
    READY,
    WARNING,
    BUSY,
    ERROR,
}
