package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Categorías de inventario y de productos, con su icono. */
@Composable
internal fun CategoriesScreen() {
    // CategoryStore is not observable: each change bumps this so the lists are read again.
    val version = remember { mutableIntStateOf(0) }
    val editing = remember { mutableStateOf<Pair<Boolean, CategoryItem?>?>(null) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        version.intValue
        listOf(true to "Inventario", false to "Productos").forEach { (inventory, title) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontWeight = FontWeight.Bold)
                TextButton(onClick = { editing.value = inventory to null }) { Text("Nueva categoría de $title") }
            }
            (if (inventory) CategoryStore.inventoryCategories else CategoryStore.productCategories).forEach { category ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(lucideIconFromName(category.iconName), contentDescription = null)
                    Text("${category.name} · ${category.iconName}")
                    TextButton(onClick = { editing.value = inventory to category }) { Text("Editar") }
                    TextButton(onClick = {
                        if (inventory) CategoryStore.removeInventoryCategory(category.id) else CategoryStore.removeProductCategory(category.id)
                        version.intValue++
                    }) { Text("Eliminar") }
                }
            }
        }
    }
    editing.value?.let { (inventory, category) ->
        val name = remember(category) { mutableStateOf(category?.name.orEmpty()) }
        val icon = remember(category) { mutableStateOf(category?.iconName ?: "Package") }
        val picking = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(if (category != null) "Editar categoría" else "Nueva categoría") },
            text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(lucideIconFromName(icon.value), contentDescription = null)
                        TextButton(onClick = { picking.value = true }) { Text("Icono: ${icon.value}") }
                    }
                }
            },
            confirmButton = {
                Button(enabled = name.value.isNotBlank(), onClick = {
                    when {
                        category == null && inventory -> CategoryStore.addInventoryCategory(name.value, icon.value)
                        category == null -> CategoryStore.addProductCategory(name.value, icon.value)
                        inventory -> CategoryStore.updateInventoryCategory(category.id, name.value, icon.value)
                        else -> CategoryStore.updateProductCategory(category.id, name.value, icon.value)
                    }
                    editing.value = null
                    version.intValue++
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancelar") } },
        )
        if (picking.value) {
            LucideIconPickerDialog(icon.value, onSelect = { icon.value = it; picking.value = false }, onDismiss = { picking.value = false })
        }
    }
}
