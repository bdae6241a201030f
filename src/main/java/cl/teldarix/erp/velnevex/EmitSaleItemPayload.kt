package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Price is whole cents; omitted esExento and unidadMedida decode to defaults.
 */
@Serializable
data class EmitSaleItemPayload(
    val nombre: String,
    val cantidad: Double,
    val precioUnitarioCents: Long,
    val esExento: Boolean = false,
    val unidadMedida: String = ""
)

/** Unit price that makes [qty] units come to [lineTotal] (granel lines sell fractions). */
fun dteUnitPriceCents(qty: Double, lineTotal: Long): Long = if (qty > 0) Math.round(lineTotal / qty) else lineTotal

/** The items with the last one's unit price moved so that the document adds up to [total]. */
fun absorbRoundingIntoLastEmitItem(items: List<EmitSaleItemPayload>, total: Long): List<EmitSaleItemPayload> {
    val last = items.lastOrNull() ?: return items
    val diff = total - items.sumOf { Math.round(it.precioUnitarioCents * it.cantidad) }
    if (diff == 0L || last.cantidad <= 0) return items
    return items.dropLast(1) + last.copy(precioUnitarioCents = last.precioUnitarioCents + Math.round(diff / last.cantidad))
}
