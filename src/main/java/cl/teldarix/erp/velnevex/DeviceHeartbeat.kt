package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** Heartbeat cada 60s en background: métricas de la transaction log. */
private suspend fun runDeviceHeartbeat(
    apiBaseUrl: MutableState<String>,
    selectedBusinessId: MutableState<String?>,
    bootstrap: MutableState<ErpBootstrap?>,
    deviceSessionId: MutableState<String?>,
) {
    // The loop stops once the session, business or bootstrap is null, and checks again after each
    // wait.
    while (true) {
        if (deviceSessionId.value == null || selectedBusinessId.value == null || bootstrap.value == null) return
        // The first heartbeat goes out 60 s after the loop starts.
        delay(60_000L)
        // Se vuelve a leer el estado tras la espera: pudo cambiar mientras tanto.
        val sid = deviceSessionId.value ?: return
        val biz = selectedBusinessId.value ?: return
        val boot = bootstrap.value ?: return
        runCatching {
            // oldestPendingAgeMs carries the age of the oldest queued operation, or 0 when the outbox is empty.
            ErpApi.heartbeatDeviceSession(
                baseUrl = apiBaseUrl.value,
                accessToken = boot.login.accessToken,
                businessId = biz,
                sessionId = sid,
                syncQueueSize = OutboxStore.pendingCount(),
                oldestPendingAgeMs = OutboxStore.all().minOfOrNull { it.createdAt }?.let { System.currentTimeMillis() - it } ?: 0L,
                offlineSinceMs = ConnectivityMonitor.offlineSince,
                recentErrorCount = DroppedOpsLog.count(),
                recentErrors = DroppedOpsLog.all(),
            )
        }
    }
}

/** Espera a que el dispositivo tenga sesión y mantiene su heartbeat mientras dure. */
internal suspend fun watchDeviceSession(
    deviceSessionId: MutableState<String?>,
    selectedBusinessId: MutableState<String?>,
    bootstrap: MutableState<ErpBootstrap?>,
    apiBaseUrl: MutableState<String>,
) {
    snapshotFlow { deviceSessionId.value }.first { it != null }
    runDeviceHeartbeat(apiBaseUrl, selectedBusinessId, bootstrap, deviceSessionId)
}
