/*
 * Records one expense linked to a project by id, with the amount kept in cents.
 */
package cl.teldarix.erp.velnevex

data class CrmExpense(
    val id: String,
    val projectId: String,
    val description: String,
    val amountCents: Long,
    val category: ExpenseCategory = ExpenseCategory.OTROS,
    val date: String = "",
)
