/*
 * Pairs a PosConfigurationType with text; instances populate posConfigurationOptions.
 */
package cl.teldarix.erp.core.model

data class PosConfigurationOption(
    val type: PosConfigurationType,
    val title: String,
    val subtitle: String,
    val description: String
)
