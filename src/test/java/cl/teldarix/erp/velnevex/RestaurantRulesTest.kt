/*
 * Plain unit tests, with no Robolectric runner or server, of restaurant rules: grouping merged
 * tables, snapping to a grid, converting between table summaries and canvas tables, and mapping
 * kitchen and reservation statuses to server strings.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

class RestaurantRulesTest {
    @Test
    fun aGroupIsItsRootTableAndTheTablesMergedIntoIt() {
        val tables = mutableStateOf(
            listOf(CanvasTable("a", "Mesa 1"), CanvasTable("b", "Mesa 2", mergedIntoId = "a"), CanvasTable("c", "Mesa 3")),
        )
        // Starting from the merged table b or from its root a gives the same group, while c is
        // merged into nothing and stands alone.
        assertEquals(setOf("a", "b"), groupIdsFor(tables, "b"))
        assertEquals(setOf("a", "b"), groupIdsFor(tables, "a"))
        assertEquals(setOf("c"), groupIdsFor(tables, "c"))
    }

    @Test
    fun tablesSnapToTheGridAndKeepTheirPlaceThroughTheApi() {
        // Snapping rounds to the nearest multiple: 45 / 8 = 5.625 rounds to 6, giving 48, and 43.9
        // / 8 = 5.4875 rounds to 5, giving 40. A grid of 0 leaves the value unchanged.
        assertEquals(48f, snapToGrid(45f, 8f))
        assertEquals(40f, snapToGrid(43.9f, 8f))
        assertEquals(43.9f, snapToGrid(43.9f, 0f))
        val table = TableSummary(id = "t", name = "Mesa 9", status = "OCCUPIED", shape = "round", floorX = 120f, floorY = 64f).toCanvas()
        assertEquals(TableShape.ROUND, table.shape)
        assertEquals(TableStatus.OCCUPIED, table.status)
        assertEquals(120f, table.toSummaryUpdates()["floorX"])
        assertEquals("OCCUPIED", table.toSummaryUpdates()["status"])
    }

    @Test
    fun kitchenAndReservationStatusesMapToTheServersValues() {
        assertEquals(listOf("PENDING", "IN_PROGRESS", "READY", "FULFILLED"), KdsOrderStatus.entries.map { it.serverStatus })
        assertEquals(ReservationStatus.NO_SHOW, ReservationStatus.fromApi("NO_SHOW"))
        // The lowercase "confirmed" maps to PENDING, not to a confirmed status.
        assertEquals(ReservationStatus.PENDING, ReservationStatus.fromApi("confirmed"))
    }
}
