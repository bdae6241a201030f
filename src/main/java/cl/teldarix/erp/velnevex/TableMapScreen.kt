/*
 * Renders the restaurant floor: zone areas as outlined boxes, and each table as a coloured box at
 * its saved position that can be dragged or tapped. Table layout lives in localTables, seeded from
 * the bootstrap and changed locally first, with each change then sent to the server in the
 * caller's scope. A tap opens TableQuickActionPopup, whose actions open the add-products and order
 * dialogs through nullable id states; the editor and the new-area dialog open from the top row.
 * Orders in tableOrders are keyed by the group's root table, found through mergedIntoId, so
 * grouped tables share one order, status change and charge.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Mapa de mesas: cada mesa en su lugar del plano, arrastrable; al tocarla, sus acciones rápidas
 * (estado, productos, cocina, cobro, agrupar). El pedido de cada mesa se guarda bajo la mesa raíz
 * de su grupo.
 */
@Composable
internal fun TableMapScreen(bootstrap: ErpBootstrap, apiBaseUrl: String, businessId: String, tableOrders: MutableState<Map<String, TableOrder>>, scope: CoroutineScope, onRefresh: () -> Unit) {
    val token = bootstrap.login.accessToken
    // Working copy of the tables; keyed on bootstrap, so a new bootstrap object replaces every
    // local change.
    val localTables = remember(bootstrap) { mutableStateOf(bootstrap.overview.tables.map { it.toCanvas() }) }
    // Kitchen zones loaded once per business below; empty until then, and on failure.
    val kdsZones = remember { mutableStateOf(listOf<KdsZoneConfig>()) }
    // Table whose quick-action popup is open; null closes it.
    val selectedId = remember { mutableStateOf<String?>(null) }
    // Table that Agrupar was started from; while set, the next tap on another table joins it to
    // that group instead of selecting it.
    val groupingFrom = remember { mutableStateOf<String?>(null) }
    // Holds the add-products dialog open; it is always a group root, since onAddProduct stores
    // root.
    val addProductFor = remember { mutableStateOf<String?>(null) }
    // Holds the order viewer open, also on a root id.
    val viewOrderFor = remember { mutableStateOf<String?>(null) }
    // Table shown in TableEditor above the floor.
    val editingId = remember { mutableStateOf<String?>(null) }
    // Number for a new table's default name, one past the loaded count, e.g. Mesa 6 with five
    // tables; createCanvasTable receives it along with the other state holders.
    val nextTableNum = remember { mutableStateOf(localTables.value.size + 1) }
    val tableError = remember { mutableStateOf("") }
    val savingTable = remember { mutableStateOf(false) }
    // Last table tapped, which the Editar button acts on; unlike selectedId it stays set when the
    // popup closes.
    val lastTapped = remember { mutableStateOf<String?>(null) }
    // Floor plan with its zone areas; FloorConfig() is used when the bootstrap has none.
    val floor = remember(bootstrap) { mutableStateOf(bootstrap.overview.floorConfig ?: FloorConfig()) }
    val showAreaDialog = remember { mutableStateOf(false) }
    // Inventory items picked in the add dialog with their quantities, held apart from the order
    // until Listo.
    val tableItems = remember { mutableStateOf(listOf<Pair<InventoryItemSummary, Int>>()) }
    val businessName = bootstrap.businesses.firstOrNull { it.stableId == businessId }?.name.orEmpty()
    // Follows one level only: a table's mergedIntoId is taken as the root as is, and an id not
    // found is its own root.
    fun rootOf(tid: String) = localTables.value.firstOrNull { it.id == tid }?.mergedIntoId ?: tid
    // Changes the local copy first, then sends mergedIntoId, with an empty string for no group;
    // any error from that call is caught and dropped with no message.
    fun setMergedInto(tid: String, root: String?) {
        localTables.value = localTables.value.map { if (it.id == tid) it.copy(mergedIntoId = root) else it }
        scope.launch { runCatching { ErpApi.updateTable(apiBaseUrl, token, tid, businessId, mapOf("mergedIntoId" to root.orEmpty())) } }
    }

    // Runs once per businessId; a failure keeps the empty list.
    LaunchedEffect(businessId) { runCatching { ErpApi.getKdsZones(apiBaseUrl, token, businessId) }.onSuccess { kdsZones.value = it } }
    TableMapDisposeEffect(localTables, apiBaseUrl, bootstrap, businessId)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The table appears at once with an id built from the clock; the button stays disabled
            // while savingTable is true, and createCanvasTable receives that flag with the other
            // state holders.
            Button(enabled = !savingTable.value, onClick = {
                val newTable = CanvasTable(id = "nueva-${System.currentTimeMillis()}", name = "Mesa ${nextTableNum.value}")
                localTables.value = localTables.value + newTable
                savingTable.value = true
                scope.launch {
                    createCanvasTable(apiBaseUrl, bootstrap, businessId, newTable, onRefresh, localTables, tableOrders, editingId, nextTableNum, tableError, savingTable)
                }
            }) { Text("Nueva mesa") }
            // Editar shows only after a tap, and only while that table still exists.
            localTables.value.firstOrNull { it.id == lastTapped.value }?.let { t -> TextButton(onClick = { editingId.value = t.id }) { Text("Editar ${t.name}") } }
            TextButton(onClick = { showAreaDialog.value = true }) { Text("Nueva área") }
            // Prompt shown while grouping waits for its second table.
            groupingFrom.value?.let { Text("Toca la mesa que se une a ${localTables.value.firstOrNull { t -> t.id == it }?.name}") }
            if (tableError.value.isNotBlank()) Text(tableError.value, color = AppColors.danger)
        }
        // The editor shows only while editingId matches an existing table.
        localTables.value.firstOrNull { it.id == editingId.value }?.let { table -> TableEditor(table, localTables, apiBaseUrl, bootstrap, businessId, onRefresh, tableError, savingTable, editingId, scope) }
        // Fixed 520 dp canvas; areas and tables are placed by absolute dp offsets from its
        // top-left corner.
        Box(Modifier.fillMaxWidth().height(520.dp).background(AppColors.surfaceAlt)) {
            // Areas are drawn before tables, so tables lie on top of them.
            floor.value.zoneAreas.forEach { area ->
                Box(
                    Modifier.offset(area.x.dp, area.y.dp).size(area.width.dp, area.height.dp).border(1.dp, AppColors.border),
                    contentAlignment = Alignment.TopStart,
                ) { Text("${ZoneAreaKind.of(area.kind).label}: ${area.name}", color = AppColors.textSecondary) }
            }
            localTables.value.forEach { table ->
                val width = table.width ?: 90
                // A table with no size is drawn 90 dp on each side.
                val height = table.height ?: 90
                // Keyed on the stored coordinate, so the drag offset starts again from x or y
                // whenever the table's saved position changes.
                val offsetX = remember(table.id, table.x) { mutableStateOf(table.x) }
                val offsetY = remember(table.id, table.y) { mutableStateOf(table.y) }
                // Running raw movement for draggableTableCardGesture, one pair per table.
                val rawX = remember { mutableFloatStateOf(0f) }
                val rawY = remember { mutableFloatStateOf(0f) }
                val dragging = remember { mutableStateOf(false) }
                val density = LocalDensity.current
                // Platform touch slop, passed so the gesture can tell a tap from a drag.
                val touchSlop = LocalViewConfiguration.current.touchSlop
                // Shared by the pointer tap and the accessibility click, so both act the same.
                val select = {
                    val from = groupingFrom.value
                    if (from != null && from != table.id) {
                        // Joins the tapped table to the root of the table grouping started from;
                        // e.g. with B merged into A, grouping from B and tapping C sets C's
                        // mergedIntoId to A.
                        setMergedInto(table.id, rootOf(from))
                        groupingFrom.value = null
                    } else {
                        // A plain tap opens the popup and remembers the table for Editar.
                        selectedId.value = table.id
                        lastTapped.value = table.id
                    }
                }
                // A table merged into another shows its status accent colour; roots and single
                // tables show the status background.
                Box(
                    Modifier.offset(offsetX.value.dp, offsetY.value.dp).size(width.dp, height.dp)
                        .background(Color(if (table.mergedIntoId != null) table.status.defaultAccent else table.status.defaultBg))
                        .semantics(mergeDescendants = true) { onClick(table.name) { select(); true } }
                        .pointerInput(table.id) {
                            // pointerInput is keyed only on table.id, so the handler keeps the
                            // width and height captured when it started until the id changes; each
                            // pass of the loop handles one gesture.
                            awaitPointerEventScope {
                                while (true) {
                                    // onMoved writes the new position to the working copy and
                                    // saves it in the background; onClick runs select; the body
                                    // centre is half the table's width and height.
                                    draggableTableCardGesture(
                                        density, touchSlop, null, 0f, 0f, 8f, rawX, rawY, offsetX, offsetY, dragging,
                                        onMoved = { nx, ny ->
                                            localTables.value = localTables.value.map { if (it.id == table.id) it.copy(x = nx, y = ny) else it }
                                            scope.launch { saveTablePosition(apiBaseUrl, bootstrap, businessId, table.id, nx, ny) }
                                        },
                                        bodyCenterX = width / 2f, cellWidth = width.toFloat(), bodyCenterY = height / 2f, cellHeight = height.toFloat(),
                                        onClick = select,
                                    )
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The name uses a fixed dark colour; the status label takes its colour
                        // from statusColorFor.
                        Text(table.name, fontWeight = FontWeight.Bold, color = Color(0xFF16212B))
                        Text(table.status.label, color = statusColorFor(table.status))
                    }
                }
            }
        }
    }

    // The popup is drawn after the canvas so it sits on top, and it closes once the selected id
    // matches no table.
    val selected = localTables.value.firstOrNull { it.id == selectedId.value }
    if (selected != null) {
        val root = rootOf(selected.id)
        // Every id sharing the root, from groupIdsFor; a status change goes to each of them,
        // locally and on the server.
        val group = groupIdsFor(localTables, selected.id)
        // The order lives under the root, so every member of a group shows the same order.
        val order = tableOrders.value[root]
        TableQuickActionPopup(
            table = selected,
            order = order,
            onChangeStatus = { status ->
                localTables.value = localTables.value.map { if (it.id in group) it.copy(status = status) else it }
                scope.launch { updateTableStatuses(group.toList(), apiBaseUrl, bootstrap, businessId, status.name) }
            },
            onAddProduct = { addProductFor.value = root; selectedId.value = null },
            onSendToKitchen = {
                selectedId.value = null
                if (order != null) {
                    // The group turns occupied locally before the send; with no order yet nothing
                    // is sent, though the popup still closes.
                    localTables.value = localTables.value.map { if (it.id in group) it.copy(status = TableStatus.OCCUPIED) else it }
                    scope.launch {
                        // Within one coroutine the order is sent first, then the root is marked
                        // occupied on the server.
                        sendTableOrderToKitchen(order, apiBaseUrl, bootstrap, businessId, root, kdsZones, localTables, tableOrders, onRefresh)
                        markTableOccupied(apiBaseUrl, bootstrap, root, businessId)
                    }
                }
            },
            onCharge = {
                selectedId.value = null
                val payMethod = enabledPaymentKeys(bootstrap.overview.salesConfig).first()
                scope.launch {
                    // Runs the sale with the mode string total on the root's order and the first
                    // enabled payment key taken above; onRefresh follows once it returns.
                    runRestaurantTableSale("total", 0L, order, localTables, root, apiBaseUrl, bootstrap, businessId, "", payMethod, businessName, tableOrders)
                    onRefresh()
                }
            },
            onViewOrder = { viewOrderFor.value = root; selectedId.value = null },
            onDismiss = { selectedId.value = null },
            grouped = group.size > 1,
            onGroup = { groupingFrom.value = selected.id; selectedId.value = null },
            onUngroup = { group.filter { it != root }.forEach { setMergedInto(it, null) }; selectedId.value = null },
        )
    }

    // Prepared products go straight into the order; inventory items are first staged in tableItems
    // and added on Listo.
    addProductFor.value?.let { tid ->
        fun add(item: TableOrderItem) {
            // A table with no order gets a new one on its first add, with no kitchen order id.
            val current = tableOrders.value[tid] ?: TableOrder(tableId = tid, kdsOrderId = null)
            // A line matches on product id and source together; a match raises that line's
            // quantity by one, so adding the same prepared product twice leaves one line rather
            // than two.
            val index = current.items.indexOfFirst { it.productId == item.productId && it.source == item.source }
            val items = if (index < 0) current.items + item
            else current.items.mapIndexed { i, it -> if (i == index) it.copy(quantity = it.quantity + 1) else it }
            // The map is replaced, not changed in place, so the state change is observed.
            tableOrders.value = tableOrders.value + (tid to current.copy(items = items))
        }
        AlertDialog(
            onDismissRequest = { addProductFor.value = null },
            title = { Text("Agregar a ${localTables.value.firstOrNull { it.id == tid }?.name.orEmpty()}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    bootstrap.preparedProducts.forEach { p ->
                        TextButton(onClick = { add(TableOrderItem(p.id, p.name, p.salePriceCents, source = "prepared")) }) {
                            Text("${p.name} · ${formatCurrency(p.salePriceCents)}")
                        }
                    }
                    // Each click handler comes from TableSaleItemAdd, given the item and
                    // tableItems.
                    bootstrap.overview.inventorySnapshot.forEach { item ->
                        TextButton(onClick = TableSaleItemAdd(item, tableItems)) { Text("${item.name} · ${formatCurrency(item.priceCents)}") }
                    }
                    // Staged items are listed with their quantities through TableSaleItemRow.
                    tableItems.value.forEach { (item, qty) -> TableSaleItemRow(item, qty, tableItems) }
                    // Count and subtotal of the order as it stands, not counting staged items.
                    tableOrders.value[tid]?.let { Text("${it.itemCount} items · ${formatCurrency(it.subtotalCents)}", fontWeight = FontWeight.Bold) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    // Granel lines go in as one line priced by their weight.
                    tableItems.value.forEach { (item, qty) ->
                        repeat(if (item.isGranel) 1 else qty) {
                            // A non-granel item with qty 3 is added three times and add merges the
                            // repeats into one line, priced by effectiveUnitPrice for the whole
                            // qty; a granel item with qty 250 becomes one line named with (250g)
                            // and priced by lineTotalCents.
                            add(TableOrderItem(item.id, item.name + if (item.isGranel) " (${qty}g)" else "", if (item.isGranel) lineTotalCents(item, qty) else effectiveUnitPrice(item, qty)))
                        }
                    }
                    tableItems.value = emptyList()
                    addProductFor.value = null
                    // An order already in the kitchen goes again with what was added.
                    val order = tableOrders.value[tid]
                    val table = localTables.value.firstOrNull { it.id == tid }
                    if (order != null && order.sentToKitchen && table != null) scope.launch {
                        // Resent only when the order is already flagged sentToKitchen and the
                        // table still exists locally.
                        ResendTableOrderToKds(order, apiBaseUrl, bootstrap, businessId, table, tid, onRefresh, tableOrders)
                    }
                }) { Text("Listo") }
            },
        )
    }

    // Read-only view of the root's order, with Cerrar mesa to close the table on the server.
    viewOrderFor.value?.let { tid ->
        val order = tableOrders.value[tid]
        AlertDialog(
            onDismissRequest = { viewOrderFor.value = null },
            title = { Text(localTables.value.firstOrNull { it.id == tid }?.name.orEmpty()) },
            text = {
                Column {
                    // Nothing is listed when the table has no order.
                    order?.items?.forEach { Text("${it.quantity} × ${it.name} · ${formatCurrency(it.lineTotalCents)}") }
                    order?.let { Text("Total: ${formatCurrency(it.subtotalCents)}", fontWeight = FontWeight.Bold) }
                }
            },
            confirmButton = { Button(onClick = { viewOrderFor.value = null }) { Text("Cerrar") } },
            dismissButton = {
                TextButton(onClick = {
                    viewOrderFor.value = null
                    scope.launch {
                        // Only on success is the order dropped and the table replaced by the
                        // closed table the server returned; on failure the order stays and the
                        // message shows in the top row.
                        runCatching { closeTable(apiBaseUrl, tid, token, JsonObject(emptyMap())) }.onSuccess { closed ->
                            tableOrders.value = tableOrders.value - tid
                            localTables.value = localTables.value.map { if (it.id == closed.id) closed.toCanvas() else it }
                        }.onFailure { tableError.value = it.message ?: "No se pudo cerrar la mesa." }
                    }
                }) { Text("Cerrar mesa") }
            },
        )
    }

    // name and kind are remembered only while the dialog is composed, so reopening it starts empty
    // with TERRACE chosen.
    if (showAreaDialog.value) {
        val name = remember { mutableStateOf("") }
        val kind = remember { mutableStateOf(ZoneAreaKind.TERRACE) }
        AlertDialog(
            onDismissRequest = { showAreaDialog.value = false },
            title = { Text("Nueva área") },
            text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre del área") }, singleLine = true)
                    // The chosen kind is shown in square brackets.
                    Row { ZoneAreaKind.entries.forEach { k -> TextButton(onClick = { kind.value = k }) { Text(if (kind.value == k) "[${k.label}]" else k.label) } } }
                }
            },
            confirmButton = {
                Button(enabled = name.value.isNotBlank(), onClick = {
                    val area = ZoneAreaDto("area-${System.currentTimeMillis()}", name.value, kind.value.name, 20f, 380f, 240f, 120f, zone = name.value)
                    val next = floor.value.copy(zoneAreas = floor.value.zoneAreas + area, zones = (floor.value.zones + name.value).distinct())
                    showAreaDialog.value = false
                    scope.launch {
                        // Each new area gets the fixed numbers 20, 380, 240 and 120, and its name
                        // is added to the floor's zones without duplicates; the floor state
                        // changes only to what saveFloorConfig returns.
                        runCatching { saveFloorConfig(apiBaseUrl, token, businessId, apiJson.encodeToJsonElement(next).jsonObject) }
                            .onSuccess { floor.value = it }.onFailure { tableError.value = it.message ?: "No se pudo guardar el plano." }
                    }
                }) { Text("Guardar") }
            },
        )
    }
}

/** Edición de una mesa: nombre y capacidad, modelo y sillas por lado. */
@Composable
private fun TableEditor(
    table: CanvasTable,
    localTables: MutableState<List<CanvasTable>>,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String,
    onRefresh: () -> Unit,
    tableError: MutableState<String>,
    savingTable: MutableState<Boolean>,
    editingId: MutableState<String?>,
    scope: CoroutineScope,
) {
    // Keyed on the table id, so switching tables reloads the fields while typed text for the same
    // table is kept.
    val name = remember(table.id) { mutableStateOf(table.name) }
    // Capacity is held as text; the filter keeps only digits.
    val capacity = remember(table.id) { mutableStateOf(table.capacity.toString()) }
    // Local-only replacement for the preset and chair buttons, each of which also saves to the
    // server on its own.
    fun replace(changed: CanvasTable) { localTables.value = localTables.value.map { if (it.id == changed.id) changed else it } }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre de la mesa") }, singleLine = true)
            OutlinedTextField(capacity.value, { capacity.value = it.filter(Char::isDigit) }, label = { Text("Capacidad") }, singleLine = true)
            // Empty capacity keeps the old value; savingTable, shared with Nueva mesa, disables
            // both buttons while true.
            Button(enabled = !savingTable.value, onClick = {
                savingTable.value = true
                val edited = table.copy(name = name.value, capacity = capacity.value.toIntOrNull() ?: table.capacity)
                scope.launch { updateCanvasTable(apiBaseUrl, bootstrap, edited, businessId, onRefresh, localTables, tableError, savingTable) }
            }) { Text("Guardar mesa") }
            // Closing only hides the editor; a name or capacity not yet saved is not sent.
            TextButton(onClick = { editingId.value = null }) { Text("Cerrar edición") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Modelo:")
            // A preset overwrites shape, size, capacity and chairs at once, locally and then on
            // the server.
            TABLE_MODEL_PRESETS.forEach { preset ->
                TextButton(onClick = {
                    replace(table.copy(shape = preset.shape, width = preset.width, height = preset.height, capacity = preset.capacity, chairs = preset.chairs))
                    scope.launch { updateTableFromPreset(apiBaseUrl, bootstrap, table.id, businessId, preset) }
                }) { Text(preset.label) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A table with no chair layout starts from TableChairLayout().
            val chairs = table.chairs ?: TableChairLayout()
            Text("Sillas:")
            // Each tap cycles that side through 0 to 4, so 4 becomes (4 + 1) % 5 = 0; side is the
            // list index matched in the when below.
            listOf(
                "Arriba" to chairs.top, "Abajo" to chairs.bottom, "Izquierda" to chairs.left, "Derecha" to chairs.right,
            ).forEachIndexed { side, (label, count) ->
                TextButton(onClick = {
                    val n = (count + 1) % 5
                    val next = when (side) {
                        0 -> chairs.copy(top = n)
                        1 -> chairs.copy(bottom = n)
                        2 -> chairs.copy(left = n)
                        else -> chairs.copy(right = n)
                    }
                    replace(table.copy(chairs = next))
                    scope.launch { updateTableChairs(apiBaseUrl, bootstrap, table.id, businessId, next) }
                }) { Text("$label: $count") }
            }
        }
    }
}
