package cl.teldarix.erp.velnevex

// Maps a list index to the key of the item at that index.
class PromotionItemKey(
    private val key: (Promotion) -> Any,
    private val items: List<Promotion>,
) : (Int) -> Any {
    /**
     * items[index] throws IndexOutOfBoundsException when index falls outside this list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
