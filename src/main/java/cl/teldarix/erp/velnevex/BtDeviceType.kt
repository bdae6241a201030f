/*
 * Lists the three Bluetooth device kinds a BtDevice can have: printer, scale, scanner.
 */
package cl.teldarix.erp.velnevex

enum class BtDeviceType { PRINTER, SCALE, SCANNER }
