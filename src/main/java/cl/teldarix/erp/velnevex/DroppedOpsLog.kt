package cl.teldarix.erp.velnevex

/**
 * Registro visible de operaciones descartadas. Cada operación descartada se
 * registra aquí con un mensaje de error legible.
 *
 * El log se persiste en el KV de SessionManager como JSON para sobrevivir a un
 * cierre de la app y seguir siendo visible. Las entradas se auto-truncan a
 * [MAX_ENTRIES] para acotar el almacenamiento.
 */
object DroppedOpsLog {

    /**
     * Changing this key starts with an empty log; the snapshot saved under the old key is no
     * longer read.
     */
    private const val KV_KEY = "dropped_ops_log_v1"
    private const val MAX_ENTRIES = 20

    private val entries = mutableListOf<DroppedOpInfo>()

    /** Total acumulado de operaciones descartadas. */
    private var total: Int = 0

    init {
        try {
            val raw = SessionManager.getMapViewState(KV_KEY)
            if (raw.isNotBlank()) {
                val snapshot = offlineJson.decodeFromString(DroppedOpsSnapshot.serializer(), raw)
                total = snapshot.total
                entries.addAll(snapshot.entries)
            }
        } catch (_: Throwable) {
            // snapshot corrupto o ausente -> log vacío
        }
    }

    /** Registra una operación descartada como terminalmente inválida. */
    fun record(entry: OutboxEntry, error: String) {
        // total counts every drop, including ones later truncated away, so count() can exceed
        // all().size, which is capped at 20.
        total++
        entries.add(
            DroppedOpInfo(
                type = entry.type,
                label = entry.label,
                at = ClockSync.nowMs(),
                error = error.take(240),
            ),
        )
        // Auto-truncado: conserva solo las [MAX_ENTRIES] más recientes.
        while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        // Saved after every record, with total and entries in one snapshot, so they reload
        // consistent with each other.
        persist()
    }

    /** Total acumulado de descartes registrados. */
    fun count(): Int = total

    /** Copia inmutable de las entradas, más recientes al final. */
    fun all(): List<DroppedOpInfo> = entries.toList()

    private fun persist() {
        try {
            SessionManager.saveMapViewState(
                KV_KEY,
                offlineJson.encodeToString(
                    DroppedOpsSnapshot.serializer(),
                    DroppedOpsSnapshot(total = total, entries = entries.toList()),
                ),
            )
        } catch (_: Throwable) {
            // Best-effort: el log en memoria sigue disponible.
        }
    }
}
