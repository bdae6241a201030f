/*
 * Turns a per-warehouse content-type function into one that takes a list index.
 */
package cl.teldarix.erp.velnevex

private class WarehouseItemContentType(
    private val contentType: (ErpWarehouse) -> Any?,
    private val items: List<ErpWarehouse>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
