/*
 * Serializable changelog entry holding a version, a date and note lines, each defaulting to empty.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class AppChangelogEntry(
    val version: String = "",
    val date: String = "",
    val notes: List<String> = emptyList(),
)
