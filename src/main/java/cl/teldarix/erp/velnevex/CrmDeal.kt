/*
 * Describes a sales deal with its contact, value and pipeline stage; a new deal starts at LEAD
 * with zero value and empty text fields.
 */
package cl.teldarix.erp.velnevex

data class CrmDeal(
    val id: String,
    val title: String,
    val contactName: String,
    val contactEmail: String = "",
    val contactPhone: String = "",
    val value: Long = 0,
    val stage: CrmStage = CrmStage.LEAD,
    val category: String = "",
    val notes: String = "",
    val assignedTo: String = "",
    val channel: String = "",
    val createdAt: String = "",
)
