/*
 * Holds one sticker element as an immutable serializable value: its kind, label and value, its
 * position and size, and its font, colour, visibility and alignment.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any field missing from decoded input gets the value below.
 */
@Serializable
data class StickerElementData(
    val type: String = "",
    val label: String = "",
    val value: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 80.0,
    val height: Double = 10.0,
    val fontSize: Int = 11,
    val fontWeight: String = "normal",
    val visible: Boolean = true,
    val color: String = "#16212b",
    val backgroundColor: String = "transparent",
    val textAlign: String = "left",
)
