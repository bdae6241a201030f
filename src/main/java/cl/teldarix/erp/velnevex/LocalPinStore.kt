package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateMapOf
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Caché local del PIN por entidad.
 * Solo guarda un hash lento y salado (PBKDF2) del PIN, nunca el PIN en claro. Un hash SHA-256
 * guardado por una versión anterior se sigue leyendo.
 */
object LocalPinStore {
    // key -> PIN hasheado ("pbkdf2:<sal>:<hash>", o SHA-256 del PIN si es anterior)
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
            !plainPin.isNullOrBlank() -> saltedPinHash(plainPin)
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
        return if (stored.startsWith("pbkdf2:")) stored == saltedPinHash(pinInput, stored.split(':')[1])
        else stored.equals(sha256Hex(pinInput), ignoreCase = true)
    }

    private fun saltedPinHash(pin: String, saltHex: String = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()): String {
        val salt = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val spec = PBEKeySpec(pin.toCharArray(), salt, 100_000, 256)
        return "pbkdf2:$saltHex:" + SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded.toHex()
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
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
