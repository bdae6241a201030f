/*
 * Snapshot of one peripheral's kind, connection and status; hardware, port and driver fields
 * default to empty strings.
 */
package cl.teldarix.erp.velnevex

data class DeviceState(
    val id: String,
    val name: String,
    val type: DeviceType,
    val connectionType: ConnectionType,
    val status: String,
    val isConnected: Boolean,
    val hardwareId: String = "",
    val port: String = "",
    val driver: String = ""
)
