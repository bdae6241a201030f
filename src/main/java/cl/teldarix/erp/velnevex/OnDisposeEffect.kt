/*
 * Saves the local table layout through updateRestaurantTables when this composable leaves
 * composition.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun TableMapDisposeEffect(
    localTables: MutableState<List<CanvasTable>>,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?
) {
    // The Unit key sets the effect up once, so its disposal runs only on leaving composition.
    DisposableEffect(Unit) {
        onDispose {
            // A new IO scope lets the save outlive the composition's own, already cancelled scope.
            CoroutineScope(Dispatchers.IO).launch {
                updateRestaurantTables(
                    localTables = localTables,
                    apiBaseUrl = apiBaseUrl,
                    bootstrap = bootstrap,
                    businessId = businessId
                )
            }
        }
    }
}
