package cl.teldarix.erp.velnevex

/**
 * Adapta la función `contentType` de `items()` para que reciba el índice del elemento en la lista.
 */
class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
