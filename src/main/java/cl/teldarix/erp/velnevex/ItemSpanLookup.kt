/*
 * Turns a span function written per item into the index-based form a lazy grid span callback
 * takes, by looking the item up in the list.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLookup(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        val item = items[index]
        // The scope is passed as the receiver so the function can read line spans from it.
        return span.invoke(scope, item)
    }
}
