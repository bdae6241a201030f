/*
 * Holds a site record decoded with kotlinx.serialization; every field has a default, so missing
 * keys still decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SiteSummary(
    @SerialName("_id") val rawId: String? = null,
    val id: String? = null,
    val name: String = "",
    val slug: String = "",
    val status: String = "DRAFT",
    val templateKey: String = "",
    val content: JsonObject? = null
) {
    /**
     * Uses id first, then the "_id" value, else an empty string.
     */
    val stableId: String
        get() = id ?: rawId.orEmpty()
}
