/*
 * Maps a list index to the key computed from the item at that index.
 */
package cl.teldarix.erp.velnevex

private class PosSalesDialogItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
