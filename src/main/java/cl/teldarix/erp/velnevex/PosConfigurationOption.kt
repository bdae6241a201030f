package cl.teldarix.erp.velnevex

/**
 * File-private, so only code in this file can build or read these options.
 */
private data class PosConfigurationOption(
    val type: PosConfigurationType,
    val title: String,
    val subtitle: String,
    val description: String,
)
