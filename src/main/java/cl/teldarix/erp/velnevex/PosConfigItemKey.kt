package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.model.PosConfigurationOption

/**
 * Turns a per-option key function into an index-based lambda that reads the option at that
 * position in items.
 */
private class PosConfigItemKey(
    private val key: (PosConfigurationOption) -> Any,
    private val items: List<PosConfigurationOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(
            items[index]
        )
    }
}
