/*
 * Saves a table from a dialog, updating the given table when editing or otherwise creating one at
 * the site, then reports success or stores an error message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun tableDialogSave(
    isEditing: Boolean,
    table: TableSummary?,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    cap: Int,
    site: SiteSummary,
    tableName: MutableState<String>,
    onSuccess: () -> Unit,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    // Any thrown exception becomes a failure; loading is cleared after either outcome, following
    // the success callback.
    runCatching {
        // Editing with a null table falls through to creating one; update sends capacity as text,
        // create as an Int.
        if (isEditing && table != null) ErpApi.updateTable(
            apiBaseUrl,
            bootstrap.login.accessToken,
            table.id,
            "",
            mapOf("name" to tableName.value, "capacity" to cap.toString())
        ) else ErpApi.createTable(
            apiBaseUrl,
            bootstrap.login.accessToken,
            "",
            site.stableId,
            tableName.value,
            cap
        )
    }.onSuccess { onSuccess() }
        .onFailure { errorMessage.value = it.message ?: "Error al guardar mesa" }
        .also { loading.value = false }
}
