/*
 * Takes a port number and real port name as plain constructor parameters, stored in no property.
 */
package tech.dorronix.beep_support.serial

class SerialPort(
    serialPortNumber: SerialPortNumber,
    realPortName: String
)
