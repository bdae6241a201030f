/*
 * Serializable outcome of an image upload; every field has a default, so missing keys decode as
 * unsuccessful with null details.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class UploadImageResult(
    val success: Boolean = false,
    val localImagePath: String? = null,
    val fileName: String? = null,
    val imageUrl: String? = null,
    val message: String? = null
)
