/*
 * Persists the current navigation selection by passing the values of four shared Compose
 * MutableState holders to SessionManager.saveNavigationState.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

internal class NavigationStateSaver(
    private val selectedBusinessIdDelegate: MutableState<String?>,
    private val selectedSalespersonIdDelegate: MutableState<String?>,
    private val gerenciaStepDelegate: MutableState<Int>,
    private val gerenciaModeDelegate: MutableState<Boolean>,
) {
    /**
     * Each read goes through the MutableState, so save writes the values held at call time, not
     * those held at construction.
     */
    private val selectedBusinessId by selectedBusinessIdDelegate
    private val selectedSalespersonId by selectedSalespersonIdDelegate
    private val gerenciaStep by gerenciaStepDelegate
    private val gerenciaMode by gerenciaModeDelegate

    suspend fun save() {
        SessionManager.saveNavigationState(
            businessId = selectedBusinessId,
            salespersonId = selectedSalespersonId,
            gerenciaStep = gerenciaStep,
            gerenciaMode = gerenciaMode,
        )
    }
}
