/*
 * Replays offline operations queued in OutboxStore against the backend, one at a time, and removes
 * each one that succeeds. flush starts a single background pass, guarded by the running flag. For
 * each entry, replayOne decodes the payload by its type and calls the matching ErpApi method; it
 * reports failure only by throwing. A failure while offline stops the pass and keeps the entry.
 * Any other failure bumps the entry's attempt count and also stops the pass. When the store ends
 * empty, connectivity is marked synced and the local mirrors are cleared.
 */
package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Cola saliente offline: drena [OutboxStore] en orden cuando vuelve la red.
 *
 * Garantías:
 * - **Orden**: procesa por FIFO y se detiene al primer fallo.
 * - **Idempotencia**: las ventas llevan `clientSaleId` y las operaciones de
 *   inventario su `clientOpId`.
 * - **Resiliencia**: si falla por red se conserva para el siguiente intento;
 *   si no, suma un intento y se descarta tras 10 intentos.
 */
object OutboxWorker {
    /**
     * SupervisorJob keeps a failure in one launched pass from cancelling the scope, so later flush
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set before launching and cleared in the finally block, so a flush made while a pass is
     * active returns without doing anything.
     */
    private var running = false

    /**
     * Invoca [onSaleSynced] con el id del backend de cada venta subida.
     */
    fun flush(apiBaseUrl: String, accessToken: String, onSaleSynced: ((String) -> Unit)? = null) {
        // Repeated calls, for example on every connectivity change, collapse into the pass already
        // running.
        if (running) return
        running = true
        scope.launch {
            try {
                // Entries are taken in the order all() returns them. Because every failure breaks
                // out of the loop, a later entry is never sent before an earlier one that failed.
                for (op in OutboxStore.all()) {
                    // An entry with attempts 10 is dropped here without being replayed. An entry
                    // with attempts 9 still gets one more try.
                    if (op.attempts >= 10) {
                        OutboxStore.remove(op.id)
                        DroppedOpsLog.record(op, "descartada tras 10 intentos")
                        continue
                    }
                    // runCatching turns any exception from replayOne, including payload decoding
                    // errors, into a failed result, so ok is false only when something threw.
                    val result = runCatching { replayOne(apiBaseUrl, accessToken, op, onSaleSynced) }
                    val ok = result.getOrElse { false }
                    if (ok) {
                        OutboxStore.remove(op.id)
                        continue
                    }

                    val exc = result.exceptionOrNull()
                    // With an exception, isOfflineFailure decides whether it was a network
                    // problem. Without one, the current ConnectivityMonitor state decides.
                    val offline = if (exc != null) isOfflineFailure(exc) else ConnectivityMonitor.offlineMode
                    if (offline) {
                        // Sin conexión: se conserva y se reintenta más tarde.
                        break
                    }
                    // The entry stays at the head of the queue and blocks the ones after it. A
                    // rejection at attempts 9 makes it 10, and the next flush drops and logs it.
                    OutboxStore.bumpAttempt(op.id)
                    break
                }

                // Si no quedó nada pendiente, se volvió a sincronizar del todo.
                if (OutboxStore.pendingCount() == 0) {
                    // This also runs when the store was already empty at the start, so a pass with
                    // nothing to send still marks the app synced.
                    ConnectivityMonitor.markSynced()
                    // Sin pendientes, se vacían los espejos locales.
                    LocalPendingOrders.clear()
                    LocalAttendanceState.clear()
                }
            } finally {
                // Runs even if the store or a callback throws, so a failed pass cannot leave flush
                // permanently blocked.
                running = false
            }
        }
    }

    /**
     * Returns true on every branch, or throws. A type matched by no branch does nothing and still
     * returns true, so flush removes that entry.
     */
    private suspend fun replayOne(
        apiBaseUrl: String,
        accessToken: String,
        op: OutboxEntry,
        onSaleSynced: ((String) -> Unit)?,
    ): Boolean {
        when (op.type) {
            "workday_open" -> {
                // If decoding fails, the exception reaches flush like any API failure.
                val p = offlineJson.decodeFromString<OfflineWorkdayPayload>(op.payloadJson)
                // A failure is thrown on, like the other types', so the entry stays queued.
                ErpApi.openWorkday(
                    apiBaseUrl,
                    accessToken,
                    siteId = p.linkedSiteId,
                    openingCashCents = p.openingCashCents,
                    businessId = p.businessId.takeIf { it.isNotBlank() },
                )
            }
            "workday_close" -> {
                val p = offlineJson.decodeFromString<OfflineWorkdayPayload>(op.payloadJson)
                // A blank businessId is sent as null rather than as an empty string.
                ErpApi.closeWorkday(
                    apiBaseUrl,
                    accessToken,
                    sessionId = p.sessionId,
                    closingCashCents = p.closingCashCents,
                    note = p.note,
                    businessId = p.businessId.takeIf { it.isNotBlank() },
                )
            }
            "stock_adjust" -> {
                val p = offlineJson.decodeFromString<OfflineStockAdjustPayload>(op.payloadJson)
                // clientOpId travels with the request, so replaying the same adjustment after an
                // ambiguous failure carries the same identifier.
                ErpApi.adjustInventory(
                    apiBaseUrl,
                    accessToken,
                    businessId = p.businessId,
                    inventoryItemId = p.itemId,
                    quantityDelta = p.quantityDelta,
                    note = p.note,
                    clientOpId = p.clientOpId,
                )
            }
            "sale" -> {
                val p = offlineJson.decodeFromString<OfflineSalePayload>(op.payloadJson)
                // clientSaleId is passed on every replay of the same entry.
                val created = ErpApi.createSale(
                    apiBaseUrl,
                    accessToken,
                    p.businessId,
                    p.documentType,
                    p.customerName,
                    p.customerRut,
                    p.paymentMethod,
                    p.salespersonName,
                    p.taxRate,
                    jsonToAnyList(p.linesJson),
                    p.clientSaleId,
                )
                // The backend id is read from "id", falling back to "_id". If both are missing,
                // saleId is empty, which skips emission.
                val saleId = (created["id"] ?: created["_id"])?.toString().orEmpty()
                if (op.emitIntent && saleId.isNotBlank()) {
                    // A blank emitAmbiente falls back to the current EmissionSettings.mode at
                    // replay time, not the mode when the sale was queued.
                    val emitRequest = EmitSaleRequest(
                        saleId = saleId,
                        documentType = p.documentType,
                        boletaType = p.boletaType,
                        op.emitAmbiente.ifBlank { EmissionSettings.mode },
                        customerName = p.customerName,
                        customerRut = p.customerRut,
                        paymentMethod = p.paymentMethod,
                        items = p.emitItems,
                    )
                    // Si la emisión falla, la venta ya quedó guardada y no se reencola.
                    runCatching {
                        ErpApi.emitSaleDocument(apiBaseUrl, accessToken, p.businessId, emitRequest)
                    }
                }
                // Called after the sale is created whether or not emission ran or succeeded, and
                // with an empty string if no id came back.
                onSaleSynced?.invoke(saleId)
            }
            "inventory_edit" -> {
                val p = offlineJson.decodeFromString<OfflineInventoryEditPayload>(op.payloadJson)
                ErpApi.updateInventoryItem(apiBaseUrl, accessToken, p.businessId, p.itemId, p.updates)
            }
            "inventory_create" -> {
                val p = offlineJson.decodeFromString<OfflineCreateItemPayload>(op.payloadJson)
                // A blank packagesJson is read as "[]", and malformed JSON becomes an empty list
                // instead of failing the whole entry.
                val packages = runCatching {
                    offlineJson.decodeFromString(
                        ListSerializer(PackagePresentation.serializer()),
                        p.packagesJson.ifBlank { "[]" },
                    )
                }.getOrDefault(emptyList())
                // El resultado de la creación no se usa.
                ErpApi.createInventoryItem(
                    apiBaseUrl, accessToken, p.businessId,
                    name = p.name,
                    barcode = p.barcode, sku = p.sku,
                    category = p.category, subcategory = p.subcategory, brand = p.brand,
                    description = p.description,
                    priceCents = p.priceCents, costCents = p.costCents,
                    wholesalePriceCents = p.wholesalePriceCents,
                    wholesaleMinQty = p.wholesaleMinQty,
                    stock = p.stock, minimumStock = p.minimumStock, unit = p.unit,
                    inventoryKind = p.inventoryKind,
                    contentUnit = p.contentUnit, contentPerUnit = p.contentPerUnit,
                    unitsPerPack = p.unitsPerPack, packsPerCase = p.packsPerCase,
                    allowsLooseFraction = p.allowsLooseFraction,
                    weighted = p.isWeighted, weightUnit = p.weightUnit,
                    packages = packages,
                    linkedInventoryItemId = p.linkedInventoryItemId,
                    linkedItemQuantity = p.linkedItemQuantity,
                    clientOpId = p.clientOpId,
                )
                // Foto de producto pendiente: se sube tras crear (best-effort;
                // los fallos se ignoran).
                if (p.imageFile.isNotBlank()) {
                    runCatching {
                        // The file at imageFile holds the local photo URI as text, not the image
                        // bytes.
                        val localUri = java.io.File(p.imageFile).readText()
                        if (localUri.isNotBlank()) {
                            ErpApi.uploadProductImage(
                                apiBaseUrl, accessToken,
                                localPhotoUri = localUri,
                                barcode = p.barcode.takeIf { it.isNotBlank() },
                                sku = p.sku.takeIf { it.isNotBlank() },
                                businessId = p.businessId.takeIf { it.isNotBlank() },
                                name = p.name,
                                brand = p.brand.takeIf { it.isNotBlank() },
                                category = p.category.takeIf { it.isNotBlank() },
                            )
                            // The file is deleted only after the upload returns. If the upload
                            // fails, the file stays, but the entry still counts as done.
                            java.io.File(p.imageFile).delete()
                        }
                    }
                }
            }
            "image_upload" -> {
                val p = offlineJson.decodeFromString<OfflineImagePayload>(op.payloadJson)
                // A missing or unreadable file yields null instead of throwing.
                val localUri = runCatching { java.io.File(p.imageFile).readText() }.getOrNull()
                // Returning true makes flush remove the entry, since there is nothing left to
                // upload.
                if (localUri.isNullOrBlank()) return true // archivo ilegible o vacío: descartar
                ErpApi.uploadProductImage(
                    apiBaseUrl, accessToken,
                    localPhotoUri = localUri,
                    itemId = p.itemId.takeIf { it.isNotBlank() },
                    barcode = p.barcode.takeIf { it.isNotBlank() },
                    sku = p.sku.takeIf { it.isNotBlank() },
                    businessId = p.businessId.takeIf { it.isNotBlank() },
                    name = p.name.takeIf { it.isNotBlank() },
                    brand = p.brand.takeIf { it.isNotBlank() },
                    category = p.category.takeIf { it.isNotBlank() },
                )
                // Deleted only after a successful upload. A failed upload throws first, so the
                // entry and its file stay for the next pass.
                runCatching { java.io.File(p.imageFile).delete() }
            }
            "api_mutation" -> {
                val p = offlineJson.decodeFromString<ApiMutationPayload>(op.payloadJson)
                var body = p.bodyJson
                // Pedido creado offline: se envía con el estado actual que tiene
                // en el espejo local.
                body = when {
                    // Only a POST to a path ending in "/orders" with a non-empty body is
                    // rewritten. For example, a body with clientOrderId "a1" and a local mirror
                    // order "a1" with status X is sent with "status":"X", overriding any status
                    // already in the body.
                    p.method == "POST" && p.path.endsWith("/orders") && body.isNotBlank() ->
                        runCatching {
                            val obj = offlineJson.parseToJsonElement(body)
                                // A body that is not a JSON object, has no clientOrderId, or has
                                // no matching local order is sent unchanged. A parse error also
                                // falls back to the original body.
                                as? JsonObject ?: return@runCatching body
                            val clientId = (obj["clientOrderId"] as? JsonPrimitive)?.content
                                ?: return@runCatching body
                            val local = LocalPendingOrders.all().firstOrNull { it.id == clientId }
                                ?: return@runCatching body
                            JsonObject(
                                obj + ("status" to JsonPrimitive(local.status))
                            ).toString()
                        }.getOrDefault(body)
                    else -> body
                }
                // The call's result is ignored; only a thrown exception keeps the entry queued.
                ErpApi.apiMutation(apiBaseUrl, accessToken, p.businessId, p.method, p.path, body)
            }
        }
        // Reached only when the branch's calls completed without throwing.
        return true
    }
}
