/*
 * Click handler that marks a zone as the one being edited, with no network call.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class EditZoneAction(
    private val zone: KdsZoneConfig,
    private val editingZone: MutableState<KdsZoneConfig?>,
) : () -> Unit {
    override fun invoke() {
        editingZone.value = zone
    }
}
