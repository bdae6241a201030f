package cl.teldarix.erp.velnevex

/**
 * Adapta la función `key` de `items()` para que reciba el índice del elemento en la lista.
 */
class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
