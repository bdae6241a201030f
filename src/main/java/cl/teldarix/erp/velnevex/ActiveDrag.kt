package cl.teldarix.erp.velnevex

import androidx.compose.ui.geometry.Offset

// Estado de un arrastre en curso, con copias de los elementos originales.
// `startWorld` es el inicio del gesto en coordenadas del plano.
data class ActiveDrag(
    val kind: String,
    val startWorld: Offset,
    val originalWall: WallSegmentDto? = null,
    val originalStair: StairSegment? = null,
    val originalReception: ReceptionSegmentDto? = null,
    val originalZone: ZoneAreaDto? = null,
    val originalDecor: DecorItemDto? = null,
)
