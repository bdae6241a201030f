/*
 * Holds one Bluetooth device's name, address and kind; isBonded is false unless given.
 */
package cl.teldarix.erp.velnevex

data class BtDevice(
    val name: String,
    val address: String,
    val type: BtDeviceType,
    val isBonded: Boolean = false,
)
