/*
 * Persists part of the ERP bootstrap payload as JSON so a later load can rebuild it. save copies
 * ten fields into a BootstrapCache and stores the encoded string under a fixed key; load decodes
 * that string and rebuilds an ErpBootstrap from the same fields.
 */
package cl.teldarix.erp.velnevex

object OfflineBootstrapCache {

    /**
     * Versioned key; changing it leaves earlier stored caches unread instead of decoding them
     * against a new shape.
     */
    private const val KV_KEY = "bootstrap_cache_v1"

    fun save(bootstrap: ErpBootstrap) {
        // Any encoding or storage failure is swallowed, so save never throws and the caller is not
        // told it failed.
        runCatching {
            val cache = BootstrapCache(
                login = bootstrap.login,
                overview = bootstrap.overview,
                sites = bootstrap.sites,
                orders = bootstrap.orders,
                team = bootstrap.team,
                businesses = bootstrap.businesses,
                preparedProducts = bootstrap.preparedProducts,
                promotions = bootstrap.promotions,
                combos = bootstrap.combos,
                reservations = bootstrap.reservations,
            )
            SessionManager.saveMapViewState(KV_KEY, offlineJson.encodeToString(BootstrapCache.serializer(), cache))
        }
    }

    fun load(): ErpBootstrap? = runCatching {
        val raw = SessionManager.getMapViewState(KV_KEY)
        // runCatching is inline, so this return exits load itself with null when nothing was
        // stored.
        if (raw.isBlank()) return null
        // A stored string that no longer matches BootstrapCache throws here, and getOrNull turns
        // that into null too.
        val cache = offlineJson.decodeFromString(BootstrapCache.serializer(), raw)
        ErpBootstrap(
            login = cache.login,
            overview = cache.overview,
            sites = cache.sites,
            orders = cache.orders,
            team = cache.team,
            businesses = cache.businesses,
            preparedProducts = cache.preparedProducts,
            promotions = cache.promotions,
            combos = cache.combos,
            reservations = cache.reservations,
        )
    }.getOrNull()

}
