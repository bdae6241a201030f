/*
 * Maps a grid index to its item's content type.
 */
package cl.teldarix.erp.velnevex

class KdsItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
