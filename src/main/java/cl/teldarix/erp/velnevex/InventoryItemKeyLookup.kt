/*
 * Adapts a per-item key function to an index-based one by applying it to items[index].
 */
package cl.teldarix.erp.velnevex

class InventoryItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
