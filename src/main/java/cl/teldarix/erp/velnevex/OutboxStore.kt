/*
 * Keeps offline operations as one JSON queue under a single key. Each change reads the whole
 * queue, edits the list and writes it back, and changes are synchronized so overlapping edits
 * don't drop entries.
 */
package cl.teldarix.erp.velnevex

/**
 * Persistent queue of operations created offline, stored as JSON in the
 * session key-value store.
 */
object OutboxStore {

    private const val KV_KEY = "outbox_queue_v1"

    /**
     * Blank or undecodable stored data yields an empty queue rather than an error.
     */
    fun all(): List<OutboxEntry> = try {
        val raw = SessionManager.getMapViewState(KV_KEY)
        if (raw.isBlank()) emptyList()
        else offlineJson.decodeFromString(OutboxQueue.serializer(), raw).entries
    } catch (e: Throwable) {
        emptyList()
    }

    private fun persist(entries: List<OutboxEntry>) {
        try {
            SessionManager.saveMapViewState(
                KV_KEY,
                offlineJson.encodeToString(OutboxQueue.serializer(), OutboxQueue(entries)),
            )
        } catch (e: Throwable) {
            // Best effort.
        }
    }

    @Synchronized
    fun enqueue(entry: OutboxEntry) {
        persist(all() + entry)
    }

    @Synchronized
    fun remove(id: String) {
        persist(all().filterNot { it.id == id })
    }

    @Synchronized
    fun bumpAttempt(id: String) {
        persist(all().map { if (it.id == id) it.copy(attempts = it.attempts + 1) else it })
    }

    fun pendingCount(): Int = all().size

    /**
     * Ids combine the current millisecond with a random number from 0 to 99998.
     */
    fun newId(): String =
        "op-${System.currentTimeMillis()}-${(Math.random() * 99999).toInt()}"
}
