package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch

private fun dismissIfIdle(
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    adjSaving: MutableState<Boolean>
) {
    // The dialog stays open while either the item save or the stock adjustment save is running.
    if (!saving.value && !adjSaving.value) {
        onDismiss()
    }
}

/** Inicia la carga solo si no hay otra en curso y la imagen actual está vacía. */
private fun maybeSaveWithImage(
    img: String,
    scope: kotlinx.coroutines.CoroutineScope,
    imageUploading: MutableState<Boolean>,
    apiBaseUrl: String,
    accessToken: String,
    item: InventoryItemSummary,
    businessId: String,
    bc: MutableState<String>,
    sku: MutableState<String>,
    name: MutableState<String>,
    cat: MutableState<String>,
    localImgPath: MutableState<String>,
    successMsg: MutableState<String>,
    errorMsg: MutableState<String>
) {
    // The flag is set before launching, so a second tap before the coroutine runs sees it and
    // starts no new upload.
    if (!imageUploading.value && img.isBlank()) {
        imageUploading.value = true
        scope.launch {
            saveInventoryItemWithImage(
                apiBaseUrl = apiBaseUrl,
                accessToken = accessToken,
                item = item,
                businessId = businessId,
                bc = bc,
                sku = sku,
                name = name,
                cat = cat,
                imageUploading = imageUploading,
                localImgPath = localImgPath,
                successMsg = successMsg,
                errorMsg = errorMsg
            )
        }
    }
}

private fun saveInventoryItemWithoutImage(
    scope: kotlinx.coroutines.CoroutineScope,
    imageUploading: MutableState<Boolean>,
    apiBaseUrl: String,
    accessToken: String,
    item: InventoryItemSummary,
    businessId: String,
    bc: MutableState<String>,
    sku: MutableState<String>,
    name: MutableState<String>,
    cat: MutableState<String>,
    localImgPath: MutableState<String>,
    successMsg: MutableState<String>,
    errorMsg: MutableState<String>
) {
    // The flag goes up before the coroutine starts, so the UI shows the save as busy right away.
    // No check is made first, so each call launches its own save.
    imageUploading.value = true
    scope.launch {
        saveInventoryItemWithoutImageUpload(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            item = item,
            businessId = businessId,
            bc = bc,
            sku = sku,
            name = name,
            cat = cat,
            imageUploading = imageUploading,
            localImgPath = localImgPath,
            successMsg = successMsg,
            errorMsg = errorMsg
        )
    }
}

private fun selectCategory(
    c: String,
    cat: MutableState<String>,
    catExpanded: MutableState<Boolean>
) {
    cat.value = c
    catExpanded.value = false
}

@Composable
private fun StockSummary(item: InventoryItemSummary, currentStock: MutableState<Double>) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Stock actual", fontSize = 11.sp, color = AppColors.textSecondary)
        Spacer(Modifier.height(2.dp))
        // The threshold is never below 1.0, so stock of 1 or less shows in red even when
        // minimumStock is 0. The check is inclusive: with minimumStock 5, stock 5.0 is red and 5.5
        // is green.
        val lowStock = currentStock.value <= maxOf(item.minimumStock, 1.0)
        // A blank item unit is shown as "ud".
        Text(
            "${formatStockValue(currentStock.value)} ${item.unit.ifBlank { "ud" }}",
            fontSize = 16.sp,
            color = if (lowStock) Color(0xFFC62828) else Color(0xFF287A4A),
            fontWeight = FontWeight.Bold
        )
    }
}

/** Ajusta la unidad por defecto según el tipo de inventario elegido. */
private fun onKindSelected(
    kind: String,
    inventoryKind: MutableState<String>,
    unit: MutableState<String>,
    isWeighted: MutableState<Boolean>,
    weightUnit: MutableState<String>
) {
    inventoryKind.value = kind
    // Any kind other than these three leaves unit and isWeighted as they were. WEIGHT reuses the
    // last chosen weight unit instead of a fixed default.
    when (kind) {
        "VOLUME" -> { unit.value = "l"; isWeighted.value = false }
        "WEIGHT" -> { unit.value = weightUnit.value; isWeighted.value = true }
        "UNIT" -> { unit.value = "unidad"; isWeighted.value = false }
    }
}

private fun isWeightUnitExpanded(weightUnitExpanded: MutableState<Boolean>): Boolean = weightUnitExpanded.value

private fun setWeightUnitExpanded(weightUnitExpanded: MutableState<Boolean>, value: Boolean) {
    weightUnitExpanded.value = value
}

private fun onWeightUnitPicked(
    v: String,
    weightUnit: MutableState<String>,
    unit: MutableState<String>,
    weightUnitExpanded: MutableState<Boolean>
) {
    // The choice is also copied into unit, so the saved unit follows the picked weight unit.
    weightUnit.value = v
    unit.value = v
    setWeightUnitExpanded(weightUnitExpanded, false)
}

private fun isContentUnitExpanded(contentUnitExpanded: MutableState<Boolean>): Boolean = contentUnitExpanded.value

private fun setContentUnitExpanded(contentUnitExpanded: MutableState<Boolean>, value: Boolean) {
    contentUnitExpanded.value = value
}

private fun onContentUnitPicked(
    v: String,
    contentUnit: MutableState<String>,
    unit: MutableState<String>,
    contentUnitExpanded: MutableState<Boolean>
) {
    // The choice is also copied into unit, so the saved unit follows the picked content unit.
    contentUnit.value = v
    unit.value = v
    setContentUnitExpanded(contentUnitExpanded, false)
}

private fun isUnitExpanded(unitExpanded: MutableState<Boolean>): Boolean = unitExpanded.value

private fun setUnitExpanded(unitExpanded: MutableState<Boolean>, value: Boolean) {
    unitExpanded.value = value
}

private fun onUnitPicked(
    u: String,
    unit: MutableState<String>,
    unitExpanded: MutableState<Boolean>
) {
    unit.value = u
    setUnitExpanded(unitExpanded, false)
}
