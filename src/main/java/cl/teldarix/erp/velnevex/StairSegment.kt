/*
 * Holds a stair line segment between two points and derives its bounding box.
 */
package cl.teldarix.erp.velnevex

import kotlin.math.max
import kotlin.math.min

data class StairSegment(
    val id: String,
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val zone: String = ""
) {
    /**
     * Min and max let the endpoints come in either order.
     */
    val left get() = min(x1, x2); val right get() = max(x1, x2)
    val top get() = min(y1, y2); val bottom get() = max(y1, y2)
    val width get() = right - left; val height get() = bottom - top
}
