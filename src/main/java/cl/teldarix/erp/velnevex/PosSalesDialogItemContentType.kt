/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package cl.teldarix.erp.velnevex

private class PosSalesDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
