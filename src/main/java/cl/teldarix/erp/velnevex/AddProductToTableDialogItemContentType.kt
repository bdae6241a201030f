/*
 * Maps a grid index to a content type by looking up that position in items; an index outside items
 * throws.
 */
package cl.teldarix.erp.velnevex

class AddProductToTableDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
