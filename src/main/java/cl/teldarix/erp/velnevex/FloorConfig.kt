/*
 * Holds one floor's layout as serializable lists of walls, stairs, doors, reception areas, status
 * overrides, zones and decor items, with no logic of its own.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property defaults to an empty list, so decoding accepts input that lacks any of these keys
 * and fills it with an empty list.
 */
@Serializable
data class FloorConfig(
    val walls: List<WallSegmentDto> = emptyList(),
    val wallSegments: List<WallSegmentDto> = emptyList(),
    val stairSegments: List<StairSegmentDto> = emptyList(),
    val doorSegments: List<DoorSegmentDto> = emptyList(),
    val receptionSegments: List<ReceptionSegmentDto> = emptyList(),
    val statusOverrides: List<StatusOverrideDto> = emptyList(),
    val zones: List<String> = emptyList(),
    val zoneAreas: List<ZoneAreaDto> = emptyList(),
    val decorItems: List<DecorItemDto> = emptyList(),
)
