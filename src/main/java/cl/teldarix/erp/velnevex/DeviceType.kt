/*
 * Fixed set of peripheral kinds used as DeviceState's type.
 */
package cl.teldarix.erp.velnevex

enum class DeviceType {
    PRINTER, SCANNER, SCALE, DISPLAY, CASH_DRAWER
}
