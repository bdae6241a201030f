/*
 * Holds a login response plus ERP overview, orders and related lists as one serializable value.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Decoding requires login, overview and orders; the other fields default to empty when absent.
 */
@Serializable
data class BootstrapCache(
    val login: LoginResponse,
    val overview: ErpOverviewResponse,
    val sites: List<SiteSummary> = emptyList(),
    val orders: ErpOrdersResponse,
    val team: ErpTeamResponse = ErpTeamResponse(),
    val businesses: List<ErpBusiness> = emptyList(),
    val preparedProducts: List<PreparedProductSummary> = emptyList(),
    val promotions: List<PromotionSummary> = emptyList(),
    val combos: List<ComboSummary> = emptyList(),
    val reservations: List<ErpReservationInfo> = emptyList(),
)
