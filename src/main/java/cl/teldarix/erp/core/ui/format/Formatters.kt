package cl.teldarix.erp.core.ui.format

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.round

// ── Formatters chilenos ─────────────────────────────────────────────────────
// Zona horaria fija (America/Santiago), no la del móvil.
// Formato: DD/MM/YYYY HH:MM.

private val chileZoneId = ZoneId.of("America/Santiago")

fun nowChile(): ZonedDateTime = ZonedDateTime.now(chileZoneId)

/**
 * Parsea un String ISO (Instant / LocalDateTime) y devuelve su fecha en la zona de Chile.
 *
 * Si el string no se puede parsear como Instant ni como LocalDateTime, intenta LocalDate.
 * Si nada funciona, retorna null.
 */
fun localDateChile(iso: String?): LocalDate? {
    if (iso.isNullOrBlank()) return null
    return try {
        // Intento 1: Instant ISO
        Instant.parse(iso).atZone(chileZoneId).toLocalDate()
    } catch (_: Exception) {
        // Instant.parse needs a Z or an offset; a string without one falls through and is read as
        // Chile local time.
        try {
            // Intento 2: LocalDateTime sin offset
            LocalDateTime.parse(iso).atZone(chileZoneId).toLocalDate()
        } catch (_: Exception) {
            // Intento 3: LocalDate directa
            runCatching { LocalDate.parse(iso) }.getOrNull()
        }
    }
}

/**
 * Formatea fecha y hora en formato chileno: DD/MM/YYYY HH:MM
 */
fun formatChileanDateTime(zdt: ZonedDateTime = nowChile()): String {
    return "%02d/%02d/%04d %02d:%02d".format(
        zdt.dayOfMonth, zdt.monthValue, zdt.year, zdt.hour, zdt.minute
    )
}

/**
 * Formatea solo la fecha en formato chileno: DD/MM/YYYY
 */
fun formatChileanDate(zdt: ZonedDateTime = nowChile()): String {
    return "%02d/%02d/%04d".format(zdt.dayOfMonth, zdt.monthValue, zdt.year)
}

// ── Formatos para UI (cards/listas) — calco de formatChileanDateTime/Date
// formatChileanTime: hora sola en hora Chile (sin AM/PM — 24h).
// formatIsoToChilean: parsea ISO (Z u offset) o LocalDateTime sin zona (se asume Chile).

fun formatChileanTime(zdt: ZonedDateTime = nowChile()): String =
    "%02d:%02d".format(zdt.hour, zdt.minute)

fun formatIsoToChilean(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    return try {
        val z = Instant.parse(iso).atZone(chileZoneId)
        "%02d/%02d/%04d %02d:%02d".format(z.dayOfMonth, z.monthValue, z.year, z.hour, z.minute)
    } catch (_: Exception) {
        try {
            val z = LocalDateTime.parse(iso).atZone(chileZoneId)
            "%02d/%02d/%04d %02d:%02d".format(z.dayOfMonth, z.monthValue, z.year, z.hour, z.minute)
        } catch (_: Exception) {
            // Unparseable input is shown raw: its first 16 characters (the yyyy-MM-ddTHH:mm
            // prefix, when present), with T turned into a space.
            iso.take(16).replace("T", " ")
        }
    }
}

/**
 * Formatea CLP con separadores de miles: $1.234.567
 */
fun formatCurrency(amountCents: Long): String {
    // Convert cents to CLP (divide by 100)
    val clp = round(amountCents / 100.0).toLong()
    // round() breaks ties to even, so 250 cents gives 2 and 350 gives 4. The sign is put before
    // the $, as in -$2.
    val absClp = kotlin.math.abs(clp)
    
    // Groups digits by three from the right: 1234567 is reversed, chunked, joined and reversed
    // back into 1.234.567.
    val formatted = absClp.toString().reversed().chunked(3).joinToString(".").reversed()
    
    return if (clp < 0) "-\$$formatted" else "\$$formatted"
}

fun formatStock(amount: Double): String {
    // Rounds to two decimals, with ties going to even. A whole result prints without a decimal
    // part, so 3.0 shows as 3.
    val rounded = round(amount * 100) / 100
    val asLong = rounded.toLong()
    return if (rounded == asLong.toDouble()) asLong.toString() else rounded.toString()
}

/**
 * Cantidad para mostrar: weighed goods keep three decimals (grams of a kilo), counted goods two;
 * a whole quantity prints without a decimal part.
 */
fun formatQty(quantity: Double, weighted: Boolean = false): String {
    val scale = if (weighted) 1000.0 else 100.0
    val rounded = round(quantity * scale) / scale
    val asLong = rounded.toLong()
    return if (rounded == asLong.toDouble()) asLong.toString() else rounded.toString()
}

/**
 * The sign is dropped: -500 cents shows $5, the same as 500.
 */
fun formatCurrencyClp(amountCents: Long): String {
    val clp = round(amountCents / 100.0).toLong()
    val formatted = kotlin.math.abs(clp).toString().reversed().chunked(3).joinToString(".").reversed()
    return "\$$formatted"
}

fun formatCurrencyClpSigned(amountCents: Long): String {
    val clp = round(amountCents / 100.0).toLong()
    val formatted = kotlin.math.abs(clp).toString().reversed().chunked(3).joinToString(".").reversed()
    return if (clp < 0) "-\$$formatted" else "\$$formatted"
}
