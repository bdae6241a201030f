/*
 * Serializable sticker layout: size in millimetres (default 100 by 150), grid size and elements;
 * every field has a default, so absent keys still decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class StickerProfileData(
    val id: String = "",
    val name: String = "",
    val widthMm: Int = 100,
    val heightMm: Int = 150,
    val gridSize: Int = 5,
    val elements: List<StickerElementData> = emptyList(),
    val createdAt: String = ""
)
