/*
 * Immutable profile value holding a label, a description and a BusinessExperience.
 */
package cl.teldarix.erp.core.model

data class BusinessProfileState(
    val label: String,
    val description: String,
    val experience: BusinessExperience
)
