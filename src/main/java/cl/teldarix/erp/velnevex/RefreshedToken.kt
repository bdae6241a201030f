package cl.teldarix.erp.velnevex

/**
 * Guarda el token POST-refresco ([current]) junto con el token anterior
 * ([source]) al que reemplaza.
 */
internal object RefreshedToken {
    /**
     * While source is null, resolve always returns null; a null incoming never matches.
     */
    var current: String? = null
    var source: String? = null

    /** El token POST-refresco, o null si [incoming] no es el token reemplazado. */
    fun resolve(incoming: String?): String? =
        if (incoming != null && incoming == source) current else null
}
