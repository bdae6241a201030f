/*
 * Holds a named port's type, status and an optional device, which is empty by default.
 */
package cl.teldarix.erp.velnevex

data class SystemPort(
    val name: String,
    val type: String,
    val status: String,
    val device: String = "",
)
