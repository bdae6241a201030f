/*
 * Maps a grid index to a content type by applying the per-item function to items[index], which may
 * return null.
 */
package cl.teldarix.erp.velnevex

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
