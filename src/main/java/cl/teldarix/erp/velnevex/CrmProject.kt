package cl.teldarix.erp.velnevex

/**
 * Proyecto CRM con presupuesto y progreso.
 */
data class CrmProject(
    val id: String,
    val name: String,
    val description: String = "",
    val category: String = "",
    val status: ProjectStatus = ProjectStatus.ACTIVO,
    val budgetCents: Long = 0,
    val spentCents: Long = 0,
    val progress: Int = 0,
    val responsible: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val tags: List<String> = emptyList()
)
