package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/** Registra la sesión del dispositivo (identificación de caja) y guarda el id de sesión devuelto. */
private suspend fun registerDevice(
    bootstrap: ErpBootstrap,
    apiBaseUrl: MutableState<String>,
    selectedBusinessId: MutableState<String?>,
    deviceSessionId: MutableState<String?>,
) {
    // A null business id makes `!!` throw. runCatching swallows that and any API failure, leaving
    // deviceSessionId unchanged.
    runCatching {
        val deviceId = DeviceManager.getDeviceId()
        val deviceName = DeviceManager.getDeviceName()
        // cajaNombre falls back to the device name when the stored caja name is blank.
        val sessionId = ErpApi.registerDeviceSession(
            baseUrl = apiBaseUrl.value,
            accessToken = bootstrap.login.accessToken,
            businessId = selectedBusinessId.value!!,
            deviceId = deviceId,
            deviceName = deviceName,
            cajaNombre = SessionManager.getCajaName(selectedBusinessId.value).ifBlank { deviceName },
            deviceType = "TABLET",
            platform = "Android",
        )
        deviceSessionId.value = sessionId
    }
}

/**
 * Trabajo de fondo al elegir negocio: sube la bandeja pendiente, deja los datos del widget y
 * registra la sesión de este dispositivo.
 */
internal suspend fun syncBootstrapInBackground(
    bootstrap: ErpBootstrap,
    apiBaseUrl: MutableState<String>,
    selectedBusinessId: MutableState<String?>,
    deviceSessionId: MutableState<String?>,
) {
    OutboxWorker.flush(apiBaseUrl.value, bootstrap.login.accessToken)
    saveWidgetData(bootstrap, selectedBusinessId.value, apiBaseUrl.value)
    registerDevice(bootstrap, apiBaseUrl, selectedBusinessId, deviceSessionId)
}
