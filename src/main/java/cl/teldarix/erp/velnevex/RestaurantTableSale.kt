/*
 * Settles a restaurant table's bill. It turns the chosen billing mode into sale lines and posts a
 * BOLETA sale to the ERP, queuing it in the offline outbox when the failure counts as an offline
 * one. Once the sale succeeds or is queued, it prints a receipt if a receipt printer address
 * resolves and opens the drawer for cash payments. It then marks the table's group BILLED in local
 * state and drops their orders. Finally it asks the server to free each table and to mark the
 * kitchen order FULFILLED. Local state changes first, and failures of the printer and server calls
 * are ignored.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun CoroutineScope.runRestaurantTableSale(
    mode: String,
    customAmount: Long,
    order: TableOrder?,
    tables: MutableState<List<CanvasTable>>,
    tableId: String,
    baseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    customerName: String,
    payMethod: String,
    businessName: String,
    tableOrders: MutableState<Map<String, TableOrder>>,
) {
    // Only "amount" mode uses customAmount; every other mode bills the order subtotal, or 0 when
    // there is no order.
    val totalAmount = when (mode) {
        "amount" -> customAmount
        else -> order?.subtotalCents ?: 0L
    }

    // "dish" copies each order item as its own line; "person" and any other mode collapse the bill
    // into a single line priced at totalAmount.
    val items = when (mode) {
        "dish" -> order?.items?.map { item ->
            mapOf(
                "source" to "discount",
                "name" to item.name,
                "quantity" to item.quantity,
                "unitPriceCents" to item.priceCents,
            )
        } ?: emptyList()
        "person" -> {
            // An unknown table id leaves the name blank, giving a label of "Consumo mesa ".
            val tbl = tables.value.find { it.id == tableId }
            listOf(
                mapOf(
                    "source" to "discount",
                    "name" to "Consumo mesa ${tbl?.name ?: ""}",
                    "quantity" to 1,
                    "unitPriceCents" to totalAmount,
                )
            )
        }
        else -> listOf(
            mapOf(
                "source" to "discount",
                "name" to "Cobro manual",
                "quantity" to 1,
                "unitPriceCents" to totalAmount,
            )
        )
    }

    // recoverCatching rethrows any non-offline error, so saleResult fails and nothing after the
    // sale runs: no print, no table clearing.
    val saleResult = runCatching {
        ErpApi.createSale(
            baseUrl, bootstrap.login.accessToken,
            businessId.orEmpty(),
            "BOLETA",
            customerName.ifBlank { "Cliente" },
            "",
            payMethod,
            "",
            0.19,
            items,
        )
    }.recoverCatching { error ->
        if (!isOfflineFailure(error)) throw error
        enqueueOfflineSale(
            businessId = businessId.orEmpty(),
            documentType = "BOLETA",
            boletaType = "AFECTA",
            customerName = customerName.ifBlank { "Cliente" },
            customerRut = "",
            paymentMethod = payMethod,
            salespersonName = "",
            taxRate = 0.19,
            lines = items,
            clientSaleId = OutboxStore.newId(),
            emitIntent = false,
            emitAmbiente = "",
            emitItems = emptyList(),
            label = "Cobro de mesa (offline)",
        )
        // Returning an empty map makes an offline-queued sale count as a success, so it is still
        // printed and its table cleared.
        emptyMap<String, Any>()
    }

    if (saleResult.isSuccess) {
        val table = tables.value.find { it.id == tableId }
        val tableName = table?.name ?: "Mesa"

        // ── PRINT BOLETA ──────────────────────────────────────────────────
        val printedAt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
        val currentUser = bootstrap.login.user
        // A null or blank user name falls back to the login email.
        val cashierName = currentUser.name?.ifBlank { null } ?: currentUser.email
        // Printer and drawer errors are swallowed so a hardware fault cannot stop the table from
        // being cleared, but a print error skips the drawer.
        runCatching {
            // Print only if a receipt printer is configured; cash payments also open the drawer.
            if (PrintJobs.resolveAddress(PrintJobType.BOLETA) != null) {
                // Line totals are unit price times quantity, e.g. 1500 × 2 = 3000; a value with an
                // unexpected type falls back to 0 or 1.
                val receiptLines = items.map { item ->
                    ReceiptPrinter.ReceiptLine(
                        name = item["name"] as? String ?: "",
                        quantity = ((item["quantity"] as? Int)?.toDouble()) ?: 1.0,
                        unitPriceCents = (item["unitPriceCents"] as? Long) ?: 0L,
                        totalCents = ((item["unitPriceCents"] as? Long) ?: 0L) * ((item["quantity"] as? Int) ?: 1),
                    )
                }
                // Prices include 19% VAT
                val net = (totalAmount / 1.19).toLong()
                // Net truncates total / 1.19 and tax takes the remainder, so both always add up to
                // the total, e.g. 1000 gives net 840 and tax 160.
                val tax = totalAmount - net
                PrintJobs.printBoleta(
                    ReceiptPrinter.ReceiptData(
                        businessName = businessName.ifBlank { "Negocio" },
                        siteName = "",
                        companyRut = "",
                        documentType = "DOCUMENTO INTERNO - $tableName",
                        customerName = customerName.ifBlank { "Cliente" },
                        paymentMethod = payMethod,
                        salespersonName = cashierName,
                        lines = receiptLines,
                        subtotalCents = net,
                        taxCents = tax,
                        totalCents = totalAmount,
                        timestamp = printedAt,
                        cajaName = SessionManager.getCajaName(businessId),
                        footerText = bootstrap.overview.salesConfig?.receiptFooter.orEmpty(),
                    )
                )
            }
            // The drawer opens for cash even when no receipt printer is configured.
            if (isCashPayment(payMethod)) {
                PrintJobs.openCashDrawer()
            }
        }

        // ── CLEAR TABLE(S) ───────────────────────────────────────────────
        val tablesToClear = groupIdsFor(tables, tableId)
        // Orders for every id from groupIdsFor are removed together, and those tables are shown as
        // BILLED locally.
        tableOrders.value = tableOrders.value.filterKeys { it !in tablesToClear }
        tables.value = tables.value.map { t ->
            if (t.id in tablesToClear) t.copy(status = TableStatus.BILLED) else t
        }
        // Each table update has its own runCatching, so one failed call does not skip the rest.
        for (id in tablesToClear) {
            runCatching {
                ErpApi.updateTable(
                    baseUrl, bootstrap.login.accessToken, id, businessId.orEmpty(),
                    mapOf("status" to "AVAILABLE", "currentOrderId" to ""),
                )
            }
        }

        // ── KDS UPDATE ───────────────────────────────────────────────────
        if (order?.kdsOrderId != null) {
            // The kitchen order is only updated when the table order carries a kdsOrderId.
            runCatching {
                ErpApi.updateOrderStatus(baseUrl, bootstrap.login.accessToken, order.kdsOrderId, "FULFILLED")
            }
        }
    }
}
