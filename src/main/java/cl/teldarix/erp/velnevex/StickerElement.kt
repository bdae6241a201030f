/*
 * Keeps one sticker element's text, position, size and font size in Compose state so reads track
 * changes; copyTo clones it and contains hit-tests a point.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/* ----- Estado de cada elemento ----- */

class StickerElement(
    val id: Int,
    val type: StickerElementType,
    text: String = "",
    x: Float = 0f,
    y: Float = 0f,
    fontSize: Int = 20,
    width: Float = 120f,
    height: Float = 30f,
    showText: Boolean = true,
) {
    var text by mutableStateOf(text)
    var x by mutableStateOf(x)             // mm desde borde izquierdo del label
    var y by mutableStateOf(y)             // mm desde borde superior del label
    var fontSize by mutableStateOf(fontSize)
    var width by mutableStateOf(width)     // mm
    var height by mutableStateOf(height)   // mm
    var showText by mutableStateOf(showText)

    /**
     * Builds a new element with the same id and type; omitted arguments keep current values, so
     * copyTo(x = 5f) changes only x.
     */
    fun copyTo(
        text: String = this.text,
        x: Float = this.x,
        y: Float = this.y,
        fontSize: Int = this.fontSize,
        width: Float = this.width,
        height: Float = this.height,
        showText: Boolean = this.showText,
    ) = StickerElement(id, type, text, x, y, fontSize, width, height, showText)

    /**
     * Inclusive on every edge: with x = 10 and width = 20, px from 10 through 30 passes.
     */
    fun contains(px: Float, py: Float): Boolean =
        px >= x && px <= x + width && py >= y && py <= y + height
}
