/*
 * Maps a grid index to the key of its item.
 */
package cl.teldarix.erp.velnevex

class KdsItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
