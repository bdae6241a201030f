/*
 * Holds one overview snapshot as a single kotlinx-serialization payload, grouping membership,
 * sites, KPIs, inventory, sales, alerts, workdays, tables, team, finance, attendance,
 * configuration and customers.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field gives an empty list, null,
 * false, "" or "PROD" instead of failing. As a data class, copy() can replace one of the
 * twenty-one sections and keep the rest.
 */
@Serializable
data class ErpOverviewResponse(
    val membership: MembershipInfo = MembershipInfo(),
    val linkedSites: List<SiteSummary> = emptyList(),
    val kpis: KpisInfo = KpisInfo(),
    val inventorySnapshot: List<InventoryItemSummary> = emptyList(),
    val recentSales: List<RecentSaleSummary> = emptyList(),
    val alerts: List<AlertSummary> = emptyList(),
    val workdays: List<WorkdaySummary> = emptyList(),
    val activeWorkday: WorkdaySummary? = null,
    val sitePerformance: List<SitePerformanceSummary> = emptyList(),
    val tables: List<TableSummary> = emptyList(),
    val team: List<SalespersonSummary> = emptyList(),
    val financeEntries: List<FinanceEntrySummary> = emptyList(),
    val attendance: List<AttendanceSummary> = emptyList(),
    val floorConfig: FloorConfig? = null,
    val categoryConfig: CategoryConfig? = null,
    val salesConfig: SalesConfig? = null,
    val customers: List<ErpCustomerSummary> = emptyList(),
    val emissionTier: String? = null,
    val siiConfigured: Boolean = false,
    val siiStatus: String = "",
    val siiEnvironment: String = "PROD",
)
