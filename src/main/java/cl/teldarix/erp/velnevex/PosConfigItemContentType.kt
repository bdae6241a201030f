/*
 * Turns a per-option content-type function into an index-based lambda by looking up the option at
 * that position in items.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.model.PosConfigurationOption

private class PosConfigItemContentType(
    private val contentType: (PosConfigurationOption) -> Any,
    private val items: List<PosConfigurationOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType.invoke(
            items[index]
        )
    }
}
