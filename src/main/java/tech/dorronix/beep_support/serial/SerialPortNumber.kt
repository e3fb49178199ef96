/*
 * Five serial port numbers, ZERO through FOUR, whose ordinals run 0 to 4.
 */
package tech.dorronix.beep_support.serial

enum class SerialPortNumber{
    ZERO,
    ONE,
    TWO,
    THREE,
    FOUR;
}
