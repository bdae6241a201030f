package cl.teldarix.erp.velnevex

class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * May return null; index must be a valid position in items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
