package cl.teldarix.erp.velnevex

// Maps a list index to the content type of the item at that index.
class PromotionItemContentType(
    private val contentType: (Promotion) -> Any?,
    private val items: List<Promotion>,
) : (Int) -> Any? {
    /**
     * items[index] throws IndexOutOfBoundsException when index falls outside this list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
