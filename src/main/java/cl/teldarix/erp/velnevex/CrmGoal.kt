/*
 * Tracks a project goal as currentValue toward targetValue, both starting at zero, with a
 * completed flag.
 */
package cl.teldarix.erp.velnevex

data class CrmGoal(
    val id: String,
    val projectId: String,
    val title: String,
    val description: String = "",
    val targetValue: Long = 0,
    val currentValue: Long = 0,
    val deadline: String = "",
    val completed: Boolean = false,
)
