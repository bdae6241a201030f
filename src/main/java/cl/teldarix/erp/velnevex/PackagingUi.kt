/*
 * Builds two Compose form sections for product packaging in an inventory editor.
 * PackagePresentationsSection edits the caller's list of per-product presentations: every edit
 * builds a new list through updated and sends it out through onPackagesChange, so the caller must
 * store that list and pass it back in for the change to show. LinkedPackSection lets the user pick
 * a base product from allInventory through a search popup and set units per pack. It then previews
 * the pack's derived stock and its whole-number equivalences in the base product's own
 * presentations. Both draw inside PackCard under a PackHeading and keep only transient UI state
 * locally: quantity text, search text and whether the popup is open.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Fill colour of the "+ Presentación" pill button.
 */
private val PackGreen = Color(0xFF285945)
/**
 * Text colour of the derived pack stock line in the link preview.
 */
private val PackGreenText = Color(0xFF287A4A)

// Campos compactos en la tarjeta de empaques/vínculo (denso): tipografía reducida.
private val PackInputStyle = TextStyle(fontSize = 12.sp)
private val PackLabelStyle = TextStyle(fontSize = 11.sp)

/**
 * Shared card frame for both sections: a full-width rounded surface with a border, whose content
 * lays out as a padded column with 8dp between children.
 */
@Composable
private fun PackCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = formCardBg,
        border = BorderStroke(1.dp, AppColors.border),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/**
 * Two-line heading used at the top of each card, with a semibold title over a smaller secondary
 * subtitle.
 */
@Composable
private fun PackHeading(title: String, subtitle: String) {
    Column {
        Text(
            text = title,
            color = AppColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = subtitle,
            color = AppColors.textSecondary,
            fontSize = 10.sp,
        )
    }
}

/**
 * Returns a new list in which only the element at index is replaced by transform's result, so the
 * caller's list is never mutated. If index is out of range, no element matches and an unchanged
 * copy comes back.
 */
private fun List<PackagePresentation>.updated(
    index: Int,
    transform: (PackagePresentation) -> PackagePresentation,
): List<PackagePresentation> = mapIndexed { i, p -> if (i == index) transform(p) else p }

/** Editor de presentaciones (empaques) por producto. Cada fila: nombre, unidades, código y precio propios. */
@Composable
fun PackagePresentationsSection(
    packages: List<PackagePresentation>,
    onPackagesChange: (List<PackagePresentation>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The section keeps no list state of its own: each button and field below computes a new list
    // from packages and hands it to onPackagesChange.
    PackCard(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                PackHeading(
                    title = "Presentaciones por paquete",
                    subtitle = "Código QR / código de barras · al vender se descuentan sus unidades base",
                )
            }
            // Appends a PackagePresentation built with its default values, so a new row starts
            // with whatever defaults that type declares.
            Surface(
                modifier = Modifier.clickable { onPackagesChange(packages + PackagePresentation()) },
                shape = RoundedCornerShape(999.dp),
                color = PackGreen,
            ) {
                Text(
                    text = "+ Presentación",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The hint with sample presentations appears only while the list is empty; the rows below
        // simply render nothing in that case.
        if (packages.isEmpty()) {
            Text(
                "Sin presentaciones. Ej: Docena x12 · Bandeja x30 · Caja x6, cada una con su propio código y precio.",
                color = AppColors.textSecondary,
                fontSize = 11.sp,
            )
        }
        // Rows are identified only by their position in the list, so each callback captures index,
        // and removing a row shifts the indexes of every row after it.
        packages.forEachIndexed { index, pack ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name is cut to its first 60 characters on every keystroke, so pasted
                    // longer text is silently shortened before it reaches the caller.
                    OutlinedTextField(
                        value = pack.label,
                        onValueChange = { value ->
                            onPackagesChange(
                                packages.updated(index) { pack ->
                                    pack.copy(label = value.take(60))
                                },
                            )
                        },
                        modifier = Modifier.weight(1.4f),
                        enabled = true,
                        textStyle = PackInputStyle,
                        label = { Text("Nombre", style = PackLabelStyle) },
                        placeholder = { Text("x12 · Bandeja · Caja", style = PackLabelStyle) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = formFieldColors(),
                    )
                    // Accepts a comma as the decimal separator ("1,5" becomes 1.5). The field keeps
                    // what is typed, so "1," or a cleared field stays while the user goes on. Input
                    // that fails to parse, or is zero or negative, is ignored and nothing is sent,
                    // so the quantity is never set to zero or below from here.
                    var qtyText by remember(index, pack.quantity) { mutableStateOf(packStockLabel(pack.quantity)) }
                    // Unlike the other fields, this one shows the local qtyText rather than the
                    // model value, so partial input can remain visible. The remember keys reset
                    // that text to the formatted quantity whenever the row index or its stored
                    // quantity changes.
                    OutlinedTextField(
                        value = qtyText,
                        onValueChange = { value ->
                            qtyText = value
                            value.replace(',', '.').toDoubleOrNull()
                                ?.takeIf { it > 0 }?.let { qty ->
                                    onPackagesChange(packages.updated(index) { it.copy(quantity = qty) })
                                }
                        },
                        modifier = Modifier.weight(0.8f),
                        textStyle = PackInputStyle,
                        label = { Text("Unid.", style = PackLabelStyle) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = formFieldColors(),
                    )
                    // Removal drops only the element at this row's index and sends the shorter
                    // list out; that is the only way a row leaves the list from this section.
                    IconButton(
                        onClick = { onPackagesChange(packages.filterIndexed { i, _ -> i != index }) },
                        modifier = Modifier.size(36.dp),
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Quitar presentación", modifier = Modifier.size(16.dp))
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Whitespace is stripped before the 40-character cap is applied, so for
                    // example " 7801 234 " is stored as "7801234".
                    OutlinedTextField(
                        value = pack.barcode,
                        onValueChange = { value ->
                            onPackagesChange(
                                packages.updated(index) { pack ->
                                    pack.copy(barcode = value.filterNot { it.isWhitespace() }.take(40))
                                },
                            )
                        },
                        modifier = Modifier.weight(1.5f),
                        textStyle = PackInputStyle,
                        label = { Text("Cód. QR / barras", style = PackLabelStyle) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = formFieldColors(),
                    )
                    // The price is shown in whole units: priceCents is divided by 100 with integer
                    // division, so 12550 cents displays as "125". A price of zero or less shows an
                    // empty field rather than "0".
                    val priceText = pack.priceCents.takeIf { it > 0 }?.div(100)?.toString().orEmpty()
                    // Every character except digits is dropped, and the result is taken as whole
                    // units and multiplied by 100. For example, "12a5" gives 125 and is stored as
                    // 12500 cents. An empty field, or a digit string too long to parse as a Long,
                    // yields 0, and the result is clamped to 0..9999999999.
                    OutlinedTextField(
                        value = priceText,
                        onValueChange = { value ->
                            val digits = value.filter { it.isDigit() }
                            val price = ((digits.toLongOrNull() ?: 0L) * 100).coerceIn(0L, 9999999999L)
                            onPackagesChange(packages.updated(index) { pack -> pack.copy(priceCents = price) })
                        },
                        modifier = Modifier.weight(1f),
                        textStyle = PackInputStyle,
                        label = { Text("Precio", style = PackLabelStyle) },
                        prefix = { Text("$", style = PackLabelStyle) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = formFieldColors(),
                    )
                }
            }
        }
    }
}

/**
 * Vínculo "esto es el empaque de otro" + vista previa del stock derivado.
 * `allInventory` es el inventario completo (selector de producto base).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkedPackSection(
    allInventory: List<InventoryItemSummary>,
    currentItemId: String?,
    linkedId: String,
    onLinkedIdChange: (String) -> Unit,
    linkedQtyText: String,
    onLinkedQtyChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    previewText: String? = null,
    adjustNote: String? = null,
) {
    // base is resolved only for a non-blank linkedId, so an empty id means no link, and an id
    // missing from allInventory behaves the same way.
    val base = allInventory.firstOrNull { it.id == linkedId && linkedId.isNotBlank() }
    // Unit count used for the preview. A comma is accepted as the decimal point ("2,5" becomes
    // 2.5), and empty or unparsable text falls back to 1.0.
    val linkQty = linkedQtyText.replace(',', '.').toDoubleOrNull() ?: 1.0
    // Candidates for base product must be ACTIVE and must not be the item being edited. They must
    // also not be linked to another product themselves, except the currently linked item, which is
    // kept so it stays visible even if it now has a link.
    val list = remember(allInventory, currentItemId, linkedId) {
        allInventory.filter {
            it.status == "ACTIVE" &&
                (currentItemId == null || it.id != currentItemId) &&
                (it.linkedInventoryItemId.isNullOrBlank() || it.id == linkedId)
        }
    }
    // The search text is local and is cleared each time the popup opens or closes, so every search
    // starts from an empty query.
    var searchText by remember { mutableStateOf("") }
    // The query is trimmed and matched case-insensitively against name, barcode and sku. A blank
    // query returns the whole candidate list, so opening the popup lists everything.
    val matchingCandidates = remember(list, searchText) {
        val query = searchText.trim()
        if (query.isBlank()) {
            list
        } else {
            list.filter { item ->
                item.name.contains(query, ignoreCase = true) ||
                    item.barcode.contains(query, ignoreCase = true) ||
                    item.sku.contains(query, ignoreCase = true)
            }
        }
    }

    PackCard(modifier = modifier) {
        PackHeading(
            title = "¿Es el empaque de otro producto? (vincular)",
            subtitle = "Su stock se calcula solo: stock del empaque = stock del producto base ÷ unidades por empaque",
        )
        // This row holds the product picker and the units-per-pack field; the picker gets the
        // wider 1.6 weight against 1.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When expanded is true, the popup is open and the field shows the search text instead
            // of the selected product's summary.
            var expanded by remember { mutableStateOf(false) }
            Box(modifier = Modifier.weight(1.6f), contentAlignment = Alignment.TopStart) {
                // The popup is pushed down by the field's fixed 56dp height, converted to pixels
                // for the current density, so the list opens just below the field.
                val popupOffset = IntOffset(0, with(LocalDensity.current) { 56.dp.roundToPx() })
                // One field serves two roles: while the popup is open it edits the query, and
                // while closed it shows the linked product's name, stock and unit, or stays empty
                // when nothing is linked.
                OutlinedTextField(
                    value = when {
                        expanded -> searchText
                        base != null -> "${base.name} · stock ${packStockLabel(base.stock)} ${base.unit}"
                        else -> ""
                    },
                    onValueChange = { value ->
                        searchText = value
                        expanded = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused && !expanded) {
                                // Gaining focus opens the list with an empty query, so the user
                                // types over the displayed summary rather than editing it.
                                searchText = ""
                                expanded = true
                            } else if (!focusState.isFocused && expanded) {
                                // Losing focus closes the list and drops the query, so the field
                                // goes back to showing the selected product.
                                expanded = false
                                searchText = ""
                            }
                        },
                    textStyle = PackInputStyle,
                    label = { Text("Producto base", style = PackLabelStyle) },
                    placeholder = { Text("Buscar por nombre, sku o código", style = PackLabelStyle) },
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                expanded = !expanded
                                if (expanded) searchText = ""
                            },
                            modifier = Modifier.size(40.dp),
                        ) {
                            // The trailing icon mirrors the popup state: a close icon while the
                            // list is open and a down arrow while it is closed.
                            Icon(
                                imageVector = if (expanded) Icons.Default.Close else Icons.Default.KeyboardArrowDown,
                                contentDescription = if (expanded) "Cerrar búsqueda" else "Buscar producto",
                            )
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = formFieldColors(),
                )
                if (expanded) {
                    // The popup is non-focusable, so focus stays in the text field and typing
                    // keeps filtering while the list is shown. Dismissal closes it and clears the
                    // query in the same way that selecting an item does.
                    Popup(
                        alignment = Alignment.TopStart,
                        offset = popupOffset,
                        onDismissRequest = {
                            expanded = false
                            searchText = ""
                        },
                        properties = PopupProperties(
                            focusable = false,
                        ),
                    ) {
                        Surface(
                            modifier = Modifier
                                .widthIn(min = 240.dp, max = 420.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = AppColors.surface,
                            border = BorderStroke(1.dp, AppColors.border),
                            shadowElevation = 8.dp,
                        ) {
                            // The list height is capped at 320dp so that long inventories scroll
                            // inside the popup.
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 320.dp),
                            ) {
                                // This fixed first entry removes the link by sending an empty id,
                                // the same empty value that base and the quantity field treat as
                                // unlinked.
                                item(key = "no-linked-product") {
                                    DropdownMenuItem(
                                        text = { Text("— Sin vínculo (producto independiente)") },
                                        onClick = {
                                            onLinkedIdChange("")
                                            expanded = false
                                            searchText = ""
                                        },
                                    )
                                }
                                // Each product is keyed by its id, so the keys stay stable while
                                // filtering changes the list. Picking a product sends its id, then
                                // closes the popup and clears the query.
                                items(
                                    matchingCandidates,
                                    key = { it.id },
                                ) { candidate ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                "${candidate.name} · stock ${packStockLabel(candidate.stock)} ${candidate.unit}",
                                            )
                                        },
                                        onClick = {
                                            onLinkedIdChange(candidate.id)
                                            expanded = false
                                            searchText = ""
                                        },
                                    )
                                }
                                // The no-match notice comes after the "no link" entry, so the
                                // popup is never empty even when nothing matches.
                                if (matchingCandidates.isEmpty()) {
                                    item(key = "no-matching-product") {
                                        Text(
                                            "Sin productos coincidentes",
                                            color = AppColors.textSecondary,
                                            fontSize = 12.sp,
                                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Units per pack can be edited only while a product is linked. Only digits, '.' and
            // ',' are kept, up to 12 characters, and parsing is left to the caller and to linkQty
            // above.
            OutlinedTextField(
                value = linkedQtyText,
                onValueChange = { value -> onLinkedQtyChange(value.filter { it.isDigit() || it == '.' || it == ',' }.take(12)) },
                modifier = Modifier.weight(1f),
                enabled = linkedId.isNotBlank(),
                textStyle = PackInputStyle,
                label = { Text("Unid./empaque", style = PackLabelStyle) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = formFieldColors(),
            )
        }

        // The preview appears only when a base product resolves and packDerivedStock returns a
        // non-null value for its stock and linkQty.
        if (base != null) {
            val derivedStock = packDerivedStock(base.stock, linkQty)
            if (derivedStock != null) {
                // Lists how the pack divides into the base product's own presentations. Only whole
                // quantities of at least 1 that divide linkQty exactly more than once are kept.
                // For example, with linkQty 24, a "Docena" of 12 gives "2 × Docena" and an unnamed
                // pack of 6 gives "4 × x6". A pack of 24 (ratio 1) or of 1.5 (not whole) is
                // skipped.
                val equivalences = base.packages.mapNotNull { pack ->
                    val qty = pack.quantity
                    if (qty >= 1.0 && qty == qty.toLong().toDouble() && linkQty >= qty &&
                        linkQty % qty == 0.0 && linkQty / qty > 1.0
                    ) {
                        val ratioLong = (linkQty / qty).toLong()
                        // A presentation with a blank name is labelled by its unit count instead,
                        // for example "x6".
                        val packLabel = pack.label.ifBlank {
                            "x${qty.toLong()}"
                        }
                        "${ratioLong} × $packLabel"
                    } else {
                        null
                    }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = formFill,
                    border = BorderStroke(1.dp, AppColors.border),
                ) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = "📦 Este producto es el empaque de: ${base.name}",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = AppColors.textPrimary,
                        )
                        // The barcode part is added only when the base product has a non-blank
                        // barcode; the stock and divisor parts are always shown.
                        val baseDetails = buildList {
                            if (!base.barcode.isNullOrBlank()) add("Cód. ${base.barcode}")
                            add("Stock base: ${packStockLabel(base.stock)} ${base.unit}")
                            add("÷ ${packStockLabel(linkQty)} u./empaque")
                        }
                        Text(
                            text = baseDetails.joinToString(" · "),
                            fontSize = 11.sp,
                            color = AppColors.textSecondary,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "Stock del empaque: ${packStockLabel(derivedStock)}",
                                fontSize = 12.sp,
                                color = PackGreenText,
                                fontWeight = FontWeight.Bold,
                            )
                            // The equivalence text is shown only when at least one base
                            // presentation divides the pack exactly.
                            if (equivalences.isNotEmpty()) {
                                Text(
                                    text = "= " + equivalences.joinToString(" · "),
                                    fontSize = 11.sp,
                                    color = AppColors.textSecondary,
                                )
                            }
                        }
                        // The optional caller-supplied preview line is shown only inside the
                        // preview block, so it is hidden whenever base or the derived stock is
                        // null.
                        previewText?.let {
                            Text(it, fontSize = 11.sp, color = AppColors.textSecondary)
                        }
                    }
                }
            }
        }

        // Unlike previewText, the adjustment note appears even when the item is not linked.
        adjustNote?.let {
            Text(it, fontSize = 10.5.sp, color = AppColors.textSecondary)
        }

        // Empaques vinculados DE este producto (si es base de otros).
        if (!currentItemId.isNullOrBlank()) {
            // Lists the items that name this product as their base, so the user can see which
            // packs depend on it. This runs only when an id exists for the item being edited.
            val dependents = allInventory.filter { it.linkedInventoryItemId == currentItemId }
            if (dependents.isNotEmpty()) {
                Text(
                    "Empaques de este producto: " + dependents.joinToString(" · ") {
                        "${it.name} (${packStockLabel(it.stock)})"
                    },
                    fontSize = 10.5.sp,
                    color = AppColors.textSecondary,
                )
            }
        }
    }
}
