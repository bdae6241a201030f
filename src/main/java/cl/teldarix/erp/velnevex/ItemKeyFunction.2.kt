package cl.teldarix.erp.velnevex

class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Reads items on every call; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
