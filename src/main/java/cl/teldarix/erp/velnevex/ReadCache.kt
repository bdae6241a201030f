package cl.teldarix.erp.velnevex

/**
 * Cache of raw JSON responses, stored through SessionManager with one entry per cache key.
 * Blank or unreadable entries are treated as missing.
 */
object ReadCache {

    /**
     * The prefix keeps cache entries apart from other state stored through SessionManager.
     */
    private fun fileKey(key: String): String = "read-cache-$key"

    fun save(key: String, rawJson: String) {
        // Write failures are silently dropped.
        runCatching {
            SessionManager.saveMapViewState(fileKey(key), rawJson)
        }
    }

    fun load(key: String): String? =
        runCatching { SessionManager.getMapViewState(fileKey(key)) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
}
