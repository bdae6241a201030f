package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateMapOf

/**
 * Caché local del PIN por entidad.
 * Solo guarda el hash (SHA-256) del PIN, nunca el PIN en claro.
 */
object LocalPinStore {
    // key -> PIN hasheado (SHA-256 del PIN)
    private val cache = mutableStateMapOf<String, String>()

    private fun key(kind: String, id: String) = "pin-$kind-$id"

    /**
     * Guarda el PIN (como hash) para la entidad. Acepta un hash ya calculado o un PIN en claro
     * que se hashea localmente. Por defecto no sobreescribe un hash ya guardado.
     */
    fun remember(kind: String, id: String, pinHash: String?, plainPin: String? = null, overwrite: Boolean = false) {
        if (id.isBlank()) return
        if (!overwrite && cache.containsKey("$kind:$id")) return
        val hash = when {
            !pinHash.isNullOrBlank() -> pinHash
            !plainPin.isNullOrBlank() -> sha256Hex(plainPin)
            else -> return
        }
        cache["$kind:$id"] = hash
        runCatching { SessionManager.saveMapViewState(key(kind, id), hash) }
    }

    /** Verifica el PIN en claro contra el hash guardado. false si no hay hash guardado. */
    fun verify(kind: String, id: String, pinInput: String): Boolean {
        val stored = cache["$kind:$id"]
            ?: runCatching { SessionManager.getMapViewState(key(kind, id)) }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.also { cache["$kind:$id"] = it }
            ?: return false
        return stored.equals(sha256Hex(pinInput), ignoreCase = true)
    }
}

/**
 * Verificación de PIN en línea con respaldo local: el servidor decide cuando responde (y un acierto
 * se recuerda con [onRemoteSuccess]); solo una falla de red pasa a [verifyOffline].
 */
internal suspend fun verifyPinWithOfflineFallback(
    verifyRemote: suspend () -> Boolean,
    onRemoteSuccess: () -> Unit,
    verifyOffline: () -> Boolean,
): Boolean = try {
    verifyRemote().also { if (it) onRemoteSuccess() }
} catch (t: Throwable) {
    isOfflineFailure(t) && verifyOffline()
}

/** PIN del vendedor sin red: el hash recordado en este equipo, o el que trae su ficha. */
internal fun verifyEmployeePinOffline(employee: SalespersonSummary, pin: String): Boolean =
    LocalPinStore.verify("salesperson", employee.id, pin) ||
        employee.pinHash?.takeIf { it.isNotBlank() }?.equals(sha256Hex(pin), ignoreCase = true) == true
