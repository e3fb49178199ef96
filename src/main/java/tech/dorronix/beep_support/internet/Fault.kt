/*
 * Turns a server status code and message into a Throwable, so that Rx chains can fail with them.
 */
package tech.dorronix.beep_support.internet

class Fault(val errCode: Int,val errorMessage: String) : Throwable()
