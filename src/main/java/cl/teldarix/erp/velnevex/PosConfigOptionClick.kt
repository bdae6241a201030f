package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.model.PosConfigurationOption
import cl.teldarix.erp.core.model.PosConfigurationType

/**
 * Turns a selection callback into a no-argument click handler that reports the type of the bound
 * option when invoked.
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
