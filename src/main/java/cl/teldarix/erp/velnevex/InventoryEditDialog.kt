package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cl.teldarix.erp.core.ui.theme.AppColors

@Composable
fun InventoryEditDialog(
    item: InventoryItemSummary,
    accessToken: String,
    businessId: String,
    apiBaseUrl: String,
    allInventory: List<InventoryItemSummary>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    // These states are remembered without a key, so if a different item arrives while the dialog
    // stays composed they keep the first item's values. Only the states keyed by item.id reset.
    val nameState = remember { mutableStateOf(item.name) }
    val categoryState = remember { mutableStateOf(item.category) }
    val skuState = remember { mutableStateOf(item.sku) }
    val barcodeState = remember { mutableStateOf(item.barcode) }
    // Shows whole units. With integral cents the remainder is dropped, e.g. 1999 becomes "19", so
    // saving this text back would lose the cents.
    val priceState = remember { mutableStateOf((item.priceCents / 100).toString()) }
    val costState = remember { mutableStateOf((item.costCents / 100).toString()) }
    val minStockState = remember { mutableStateOf(item.minimumStock.toString()) }
    // currentStock: key by item.id so it refreshes when a different item is selected
    val currentStock = remember(item.id) { mutableStateOf(item.stock) }
    // fixedStockState: siempre pre-poblado con el stock real formateado
    val fixedStockState = remember(item.id) { mutableStateOf(formatStockValue(item.stock)) }
    val unitState = remember { mutableStateOf(item.unit) }
    // UNIT cuando el item no trae tipo de inventario
    val inventoryKindState = remember { mutableStateOf(item.inventoryKind.ifBlank { "UNIT" }) }
    // Falls back to "kg" when the item has no weight unit.
    val weightUnitState = remember { mutableStateOf(item.weightUnit.ifBlank { "kg" }) }
    val isWeighted = remember { mutableStateOf(item.isWeighted) }
    // Derived from the raw inventoryKind, not the defaulted one, so a blank kind gives "unidad".
    val contentUnitState = remember { mutableStateOf(if (item.inventoryKind == "VOLUME") "l" else "unidad") }
    val selectedPhotoPathState = remember { mutableStateOf("") }
    val packagesState = remember(item.id) { mutableStateOf(item.packages) }
    val linkedInventoryItemIdState = remember(item.id) { mutableStateOf(item.linkedInventoryItemId ?: "") }
    val linkedItemQuantityState = remember(item.id) { mutableStateOf(item.linkedItemQuantity.toString()) }
    val isSaving = remember { mutableStateOf(false) }
    val adjustUnits = remember { mutableStateOf("") }
    val adjustNote = remember { mutableStateOf("") }
    val isAdjusting = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val localImgPath = remember { mutableStateOf(item.localImagePath) }
    val isPickingPhoto = remember { mutableStateOf(false) }
    val isGeneratingBarcode = remember { mutableStateOf(false) }
    val generatedBarcodesState = remember { mutableStateOf<List<String>>(emptyList()) }
    // img resuelto: si hay path local, arma la URL pública a partir del nombre del archivo
    val img = if (localImgPath.value.isNotBlank()) {
        val base = normalizeApiBaseUrl(apiBaseUrl).removeSuffix("/api/v1")
        val fileName = localImgPath.value
            .trim().replace("\\", "/").substringAfterLast("/")
        if (fileName.isNotBlank()) normalizeApiBaseUrl(apiBaseUrl) + "/public/product-image/" + fileName else ""
    } else resolveProductImageUrl(item, apiBaseUrl)
    val configuredCategories = CategoryStore.inventoryCategories
    // Configured names (minus the "inv-all" entry) are merged with categories already in use.
    // Trimming comes before distinct, so " Bebidas" and "Bebidas" collapse into one. sorted() uses
    // plain String order, so uppercase sorts before lowercase. The list recomputes when either
    // input list changes.
    val knownCategories = remember(allInventory, configuredCategories) {
        (
            configuredCategories
                .filterNot { it.id == "inv-all" }
                .map { it.name } +
            allInventory.map { it.category }
        )
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }
    val categoryExpanded = remember { mutableStateOf(false) }

    // Back and outside taps are ignored while a save or stock adjustment runs, so the dialog
    // cannot close mid-request. The close button applies the same rule.
    Dialog(
        onDismissRequest = { if (!isSaving.value && !isAdjusting.value) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // usePlatformDefaultWidth = false lifts the platform width cap, so the 95% and 92%
        // fractions apply to the whole window.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(16.dp),
            color = AppColors.surface,
            shadowElevation = 16.dp,
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The bottom padding comes before verticalScroll so the scrolling area stops above
                // the fixed 72dp footer. The later 22dp padding is inside the scrolled content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = 72.dp) // espacio para el footer fijo
                        .verticalScroll(rememberScrollState())
                        .padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Editar producto",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Black,
                            color = AppColors.textPrimary,
                        )
                        Text(
                            text = "SKU ${item.sku}",
                            style = MaterialTheme.typography.bodySmall,
                            color = AppColors.textSecondary,
                        )
                    }
                    IconButton(onClick = { if (!isSaving.value && !isAdjusting.value) onDismiss() }) {
                        Icon(Icons.Default.Close, null, tint = AppColors.textSecondary, modifier = Modifier.size(20.dp))
                    }
                }

                // Visibility follows the item as loaded, not the edited package or link states.
                if (item.packages.isNotEmpty() || item.linkedInventoryItemId != null) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = AppColors.surfaceLow,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(
                                "Vínculo de empaques",
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Black,
                                color = AppColors.textPrimary,
                            )
                            Text(
                                "Crea packs como 6, 12 o 24 y vincúlalos al item base para mostrarlos en POS y precio al vuelo en recepción.",
                                style = MaterialTheme.typography.bodySmall,
                                color = AppColors.textSecondary,
                            )
                        }
                    }
                }
            }

            // ── Footer fijo ──────────────────────────────────────────────────
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                color = AppColors.surface,
                shadowElevation = 8.dp,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = AppColors.primaryContainer,
                        shadowElevation = 2.dp,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clickable(enabled = !isSaving.value && !isAdjusting.value) {
                                    isSaving.value = true
                                    saveError.value = null
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The spinner replaces the icon at the same 16dp size, so the button
                            // does not change width between states.
                            if (isSaving.value) {
                                CircularProgressIndicator(strokeWidth = 2.dp, color = AppColors.onPrimary, modifier = Modifier.size(16.dp))
                            } else {
                                Icon(Icons.Outlined.Save, null, tint = AppColors.onPrimary, modifier = Modifier.size(16.dp))
                            }
                            Text(
                                if (isSaving.value) "Guardando..." else "Guardar cambios",
                                color = AppColors.onPrimary, fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                }
            }
        }
        }
    }
}
