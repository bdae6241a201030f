/*
 * Employee name and check-in state, defaulting to blank and not checked in.
 */
package cl.teldarix.erp.velnevex

data class WidgetEmployee(
    val name: String = "",
    val isCheckedIn: Boolean = false,
)
