/*
 * Keeps the app's login session, navigation state, per-business drafts and cashier names, favorite
 * products and several opaque settings strings in one private SharedPreferences file. Map view
 * state is the exception: it is written as files under an internal "app-state" directory, with
 * preferences as a fallback. Every accessor reaches storage through the Application context stored
 * by init, so init must run before any other call. Writers, getLoginData and getNavigationState
 * throw IllegalStateException without it, while most other readers return "", false or an empty
 * set instead.
 */
package cl.teldarix.erp.velnevex

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.lang.ref.WeakReference

/**
 * Session manager para almacenar sesiones de ERP localmente.
 *
 * Uso inicial:
 * ```
 * // Requiere Context (desde una Activity)
 * SessionManager.init(this)
 *
 * // Guardar
 * SessionManager.saveLoginData(email = "usuario@example.com", accessToken = "token", userData = """{"name":"Usuario"}""")
 *
 * // Leer
 * val data = SessionManager.getLoginData()  // null si no hay sesión
 *
 * // Cerrar sesión
 * SessionManager.clearSession()
 * ```
 */
object SessionManager {

    /**
     * Every key below shares this file, so clearSession's clear() also wipes navigation state,
     * drafts, cashier names, settings and favorites, not only the login keys.
     */
    private const val PREFS_NAME = "velnevex_session"

    private object Keys {
        const val EMAIL = "email"
        const val ACCESS_TOKEN = "access_token"
        const val USER_DATA = "user_data"
        const val API_BASE_URL = "api_base_url"
    }

    /**
     * Stays null until init runs, which is the condition requireContext and the lenient readers
     * test.
     */
    private var weakContext: WeakReference<Context>? = null

    /**
     * Debe llamarse desde una Activity antes de cualquier operación.
     * Almacena una referencia débil al Application context.
     */
    fun init(context: Context) {
        // Keeps the Application context rather than the Activity, so the stored reference is not
        // tied to one Activity's lifecycle. A later init simply replaces it.
        weakContext = WeakReference(context.applicationContext)
    }

    /**
     * Shared precondition for writers and strict readers. It fails loudly instead of silently
     * dropping a write.
     */
    private fun requireContext(): Context =
        weakContext?.get()
            ?: throw IllegalStateException(
                "SessionManager no inicializado. Llama a SessionManager.init(context) desde tu Activity."
            )

    /**
     * Guarda los datos completos de login (email, accessToken, userData, apiBaseUrl).
     */
    fun saveLoginData(email: String, accessToken: String, userData: String, apiBaseUrl: String = "") {
        // Finishes with commit, a synchronous write on the calling thread, while the other writers
        // use apply. The boolean commit returns is discarded.
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(Keys.EMAIL, email)
            .putString(Keys.ACCESS_TOKEN, accessToken)
            .putString(Keys.USER_DATA, userData)
            .putString(Keys.API_BASE_URL, apiBaseUrl)
            .commit()
    }

    /**
     * Lee los datos de login guardados. Retorna null si no hay sesión.
     */
    fun getLoginData(): LoginSessionData? {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If any one of the three required keys is missing, the whole session reads as absent. A
        // missing apiBaseUrl instead yields "".
        val email = prefs.getString(Keys.EMAIL, null) ?: return null
        val accessToken = prefs.getString(Keys.ACCESS_TOKEN, null) ?: return null
        val userData = prefs.getString(Keys.USER_DATA, null) ?: return null
        val apiBaseUrl = prefs.getString(Keys.API_BASE_URL, "") ?: ""
        return LoginSessionData(email, accessToken, userData, apiBaseUrl)
    }

    /**
     * Elimina todos los datos de sesión (logout).
     */
    fun clearSession() {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates memory at once and persists in the background.
        prefs.edit().clear().apply()
    }

    /**
     * Retorna true si existe una sesión activa.
     */
    fun isLoggedIn(): Boolean {
        // Checks only the email key. It can therefore report true while getLoginData returns null
        // because the token or user data is missing. It never throws: no init or any storage
        // exception yields false.
        val ctx = weakContext?.get() ?: return false
        return try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(Keys.EMAIL)
        } catch (_: Exception) { false }
    }

    // ─── Navigation State Restoration ──────────────────────────────────

    private const val KEY_NAV_BUSINESS_ID = "nav_business_id"
    private const val KEY_NAV_SALESPERSON_ID = "nav_salesperson_id"
    private const val KEY_NAV_GERENCIA_STEP = "nav_gerencia_step"
    private const val KEY_NAV_GERENCIA_MODE = "nav_gerencia_mode"
    /**
     * Marker that separates "state was saved" from "every field is at its default", since all
     * other values have non-null defaults.
     */
    private const val KEY_NAV_HAS_STATE = "nav_has_state"

    /**
     * Guarda el estado de navegación para restaurar al reabrir.
     */
    fun saveNavigationState(businessId: String?, salespersonId: String?, gerenciaStep: Int, gerenciaMode: Boolean) {
        // A null id is stored as "" and read back as null through ifBlank. A blank id such as "  "
        // also comes back as null.
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_NAV_BUSINESS_ID, businessId ?: "")
            .putString(KEY_NAV_SALESPERSON_ID, salespersonId ?: "")
            .putInt(KEY_NAV_GERENCIA_STEP, gerenciaStep)
            .putBoolean(KEY_NAV_GERENCIA_MODE, gerenciaMode)
            .putBoolean(KEY_NAV_HAS_STATE, true)
            .apply()
    }

    /**
     * Lee el estado de navegación guardado. Retorna null si no hay estado guardado.
     */
    fun getNavigationState(): NavigationState? {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Without the marker this returns null even when stray navigation keys exist.
        if (!prefs.getBoolean(KEY_NAV_HAS_STATE, false)) return null
        return NavigationState(
            businessId = prefs.getString(KEY_NAV_BUSINESS_ID, "")?.ifBlank { null },
            salespersonId = prefs.getString(KEY_NAV_SALESPERSON_ID, "")?.ifBlank { null },
            gerenciaStep = prefs.getInt(KEY_NAV_GERENCIA_STEP, 0),
            gerenciaMode = prefs.getBoolean(KEY_NAV_GERENCIA_MODE, false),
        )
    }

    /**
     * Borra el estado de navegación guardado.
     */
    fun clearNavigationState() {
        // Removes only the navigation keys, so login data and settings survive.
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_NAV_BUSINESS_ID)
            .remove(KEY_NAV_SALESPERSON_ID)
            .remove(KEY_NAV_GERENCIA_STEP)
            .remove(KEY_NAV_GERENCIA_MODE)
            .remove(KEY_NAV_HAS_STATE)
            .apply()
    }

    // ─── Bulk Scan Draft ──────────────────────────────────────────────────────

    private fun bulkScanDraftKey(businessId: String) = "bulk_scan_draft_$businessId"

    /**
     * Drafts are keyed per business, e.g. businessId "42" is stored under "bulk_scan_draft_42".
     */
    fun saveBulkScanDraft(businessId: String, value: String) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(bulkScanDraftKey(businessId), value)
            .apply()
    }

    fun getBulkScanDraft(businessId: String): String {
        // Returns "" when nothing is saved, when init has not run, or when reading fails, so
        // callers cannot tell these apart from a saved empty draft.
        val ctx = weakContext?.get() ?: return ""
        return try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(bulkScanDraftKey(businessId), "") ?: ""
        } catch (_: Exception) { "" }
    }

    /**
     * Removes only this business's draft; other businesses keep theirs.
     */
    fun clearBulkScanDraft(businessId: String) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(bulkScanDraftKey(businessId))
            .apply()
    }

    // ─── Caja Name ──────────────────────────────────────────────────────────

    private fun cajaKey(businessId: String?): String =
        if (!businessId.isNullOrBlank()) "caja_name_$businessId" else "caja_name"

    /**
     * cajaKey maps a null or blank businessId to the shared key "caja_name" and "7" to
     * "caja_name_7". Names saved with and without an id are therefore separate entries.
     */
    fun saveCajaName(cajaName: String, businessId: String? = null) {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(cajaKey(businessId), cajaName)
            .apply()
    }

    /**
     * Looks up only the computed key, with no fallback from a per-business key to the shared one.
     */
    fun getCajaName(businessId: String? = null): String {
        val ctx = weakContext?.get() ?: return ""
        return try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(cajaKey(businessId), "") ?: ""
        } catch (_: Exception) { "" }
    }

    // ─── Print Settings ──────────────────────────────────────────────────────

    fun savePrintSettings(value: String) {
        // Stored under a single global key as an opaque string; its format is left to callers.
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("print_settings", value).apply()
    }

    fun getPrintSettings(): String {
        val ctx = weakContext?.get() ?: return ""
        return try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("print_settings", "") ?: ""
        } catch (_: Exception) { "" }
    }

    // ─── Emission Mode ───────────────────────────────────────────────────────

    fun saveEmissionMode(value: String) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("emission_mode", value).apply()
    }

    fun getEmissionMode(): String {
        val ctx = weakContext?.get() ?: return ""
        return try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("emission_mode", "") ?: ""
        } catch (_: Exception) { "" }
    }

    // ─── KDS Auto Timing ─────────────────────────────────────────────────────

    fun saveKdsAutoTiming(value: String) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("kds_auto_timing", value).apply()
    }

    fun getKdsAutoTiming(): String {
        val ctx = weakContext?.get() ?: return ""
        return try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("kds_auto_timing", "") ?: ""
        } catch (_: Exception) { "" }
    }

    // ─── Map View State ───────────────────────────────────────────────────────

    fun saveMapViewState(key: String, value: String) {
        // Preferir archivo en el almacenamiento interno
        try {
            val ctx = requireContext()
            val dir = File(ctx.filesDir, "app-state")
            if (!dir.exists()) dir.mkdirs()
            // Any character outside letters, digits, '.', '_' and '-' becomes '_', e.g.
            // "main/view" gives file "main_view". Distinct keys such as "a/b" and "a:b" land on
            // the same file.
            val safe = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val f = File(dir, safe)
            // Overwrites any previous contents. If requireContext or this I/O throws, the
            // preferences fallback runs, and a failure there is silently dropped.
            f.writeText(value)
        } catch (_: Exception) {
            // Fallback a SharedPreferences si falla I/O
            try {
                // The fallback entry uses the raw, unsanitized key after the "map_view_" prefix.
                requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString("map_view_$key", value).apply()
            } catch (_: Exception) { }
        }
    }

    fun getMapViewState(key: String): String {
        return try {
            // When init has not run, requireContext throws inside the try, so the result is "".
            val ctx = weakContext?.get() ?: requireContext()
            val dir = File(ctx.filesDir, "app-state")
            val safe = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val f = File(dir, safe)
            // A file, once present, always wins over any preferences value stored under the same
            // key.
            if (f.exists()) return f.readText()
            // Fallback a SharedPreferences si no existe archivo
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("map_view_$key", "") ?: ""
        } catch (_: Exception) { "" }
    }

    /**
     * Returns the same directory that map view state uses, creating it if needed. It returns ""
     * without init or on failure.
     */
    fun appDataDir(): String {
        val ctx = weakContext?.get() ?: return ""
        return try {
            val dir = File(ctx.filesDir, "app-state")
            if (!dir.exists()) dir.mkdirs()
            dir.absolutePath
        } catch (_: Exception) { "" }
    }

    // ─── UI Preferences ──────────────────────────────────────────────────────────

    fun saveUiPreferences(value: String) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("ui_preferences", value).apply()
    }

    fun getUiPreferences(): String {
        val ctx = weakContext?.get() ?: return ""
        return try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("ui_preferences", "") ?: ""
        } catch (_: Exception) { "" }
    }

    // ─── Favorite Products ───────────────────────────────────────────────────────

    /**
     * Retorna los IDs de productos favoritos, guardados como lista separada por comas.
     */
    fun getFavoriteProductIds(): Set<String> {
        val ctx = weakContext?.get() ?: return emptySet()
        return try {
            val raw = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("favorite_product_ids", "") ?: ""
            // Splitting drops empty pieces, e.g. "a,,b" gives {"a","b"}.
            if (raw.isBlank()) emptySet()
            else raw.split(",").filter { it.isNotBlank() }.toSet()
        } catch (_: Exception) { emptySet() }
    }

    fun toggleFavoriteProduct(productId: String) {
        // Read-modify-write with no locking: concurrent toggles can overwrite each other. Toggling
        // "b" on {"a"} stores "a,b"; toggling "a" then stores "b".
        val current = getFavoriteProductIds().toMutableSet()
        if (current.contains(productId)) current.remove(productId) else current.add(productId)
        // Throws here if init has not run, even though the read above quietly returned an empty
        // set.
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("favorite_product_ids", current.joinToString(",")).apply()
    }
}
