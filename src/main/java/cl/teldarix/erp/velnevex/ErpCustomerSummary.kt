package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Resumen de un cliente ERP para listados.
 */
@Serializable
data class ErpCustomerSummary(
    val id: String = "",
    val name: String = "",
    val rut: String = "",
    val email: String = "",
    val phone: String = "",
    val purchasesCount: Int = 0,
    val totalSpentCents: Long = 0,
    val loyaltyPoints: Int = 0,
    val lastPurchaseAt: String? = null,
    val notes: String = "",
    val status: String = "ACTIVE",
)
