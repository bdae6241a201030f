/*
 * Maps an index to a key by passing items[index] to the supplied key function.
 */
package cl.teldarix.erp.velnevex

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
