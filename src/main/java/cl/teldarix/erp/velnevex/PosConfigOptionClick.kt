package cl.teldarix.erp.velnevex

/**
 * Click handler that passes only the option's type to onSelect.
 */
private class PosConfigOptionClick(
    private val onSelect: (PosConfigurationType) -> Unit,
    private val option: PosConfigurationOption
) : () -> Unit {
    override fun invoke() {
        onSelect(
            option.type
        )
    }
}
