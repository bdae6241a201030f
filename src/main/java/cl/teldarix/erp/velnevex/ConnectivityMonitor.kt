package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ConnectivityMonitor {
    // Use Compose-friendly mutableState so reading these values in a
    // composable triggers a recomposition when the value changes.
    // A plain var on an object does NOT trigger recomposition in Compose.
    var offlineMode by mutableStateOf(false)
        private set
    var lastSyncAt: Long by mutableStateOf(0L)
        private set
    var offlineSince: Long by mutableStateOf(0L)
        private set

    fun markOnline() {
        offlineMode = false
        offlineSince = 0L
        // Coming back online counts as a sync and ends the current outage, so offlineSince returns
        // to 0.
        lastSyncAt = System.currentTimeMillis()
        // Persist so we can show "last sync" context when the app restarts
        // while still offline.
        runCatching { SessionManager.saveMapViewState("last_sync_at", lastSyncAt.toString()) }
    }

    fun markOffline() {
        // Only set offlineSince once per outage (don't keep bumping it)
        if (!offlineMode) offlineSince = System.currentTimeMillis()
        offlineMode = true
        // Load last sync timestamp from persistent storage if not set
        if (lastSyncAt == 0L) {
            // 0 means no known sync. After a restart the persisted value fills it in, while a
            // missing, non-numeric or failed read keeps 0.
            lastSyncAt = runCatching {
                SessionManager.getMapViewState("last_sync_at").toLongOrNull() ?: 0L
            }.getOrDefault(0L)
        }
    }

    fun markSynced() {
        lastSyncAt = System.currentTimeMillis()
        runCatching { SessionManager.saveMapViewState("last_sync_at", lastSyncAt.toString()) }
    }

    fun lastSyncLabel(): String {
        // With no known sync the label shows a dash rather than a 1970 date.
        if (lastSyncAt == 0L) return "—"
        val d = Date(lastSyncAt)
        val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        return fmt.format(d)
    }
}
