package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input missing any field and fills
 * it from these values.
 */
@Serializable
data class TableSummary(
    val id: String = "",
    val name: String = "",
    val capacity: Int = 0,
    val status: String = "AVAILABLE",
    val currentOrderId: String? = null,
    val linkedSiteId: String? = null,
    val linkedSiteName: String? = null,
    val shape: String = "small",
    val rotation: Int = 0,
    val width: Int? = null,
    val height: Int? = null,
    val chairs: TableChairLayout? = null,
    val floorX: Float = 24f,
    val floorY: Float = 32f,
    val zone: String = "B-1",
    val mergedIntoId: String? = null,
    val statusOverrides: List<StatusOverrideDto> = emptyList()
)
