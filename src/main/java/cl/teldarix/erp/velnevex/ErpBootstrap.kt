/*
 * Groups the data loaded when an ERP session starts into one value: login, overview, sites and
 * orders are required, while the remaining parts have defaults.
 */
package cl.teldarix.erp.velnevex

data class ErpBootstrap(
    val login: LoginResponse,
    val overview: ErpOverviewResponse,
    val sites: List<SiteSummary>,
    val orders: ErpOrdersResponse,
    val team: ErpTeamResponse = ErpTeamResponse(),
    val businesses: List<ErpBusiness> = emptyList(),
    val preparedProducts: List<PreparedProductSummary> = emptyList(),
    val promotions: List<PromotionSummary> = emptyList(),
    val combos: List<ComboSummary> = emptyList(),
    val reservations: List<ErpReservationInfo> = emptyList(),
)
