/*
 * Turns a per-item span lambda into the index-based form a lazy grid expects: each index is looked
 * up in items and the grid scope is passed through unchanged, so an index outside items throws.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AddProductToTableDialogItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(lazyGridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(lazyGridItemSpanScope, items[index])
}
