package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Contenido de cada fila de la lista de dispositivos: una tarjeta que se resalta
 * cuando el dispositivo es el seleccionado y que lo selecciona al pulsarla.
 */
class DeviceItemContent(
    private val items: List<BtDevice>,
    private val selectedDelegate: MutableState<BtDevice?>,
    private val deviceType: BtDeviceType,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must be within items.
        val dev = items[index]
        // Selection is matched by address rather than object identity, so an equal device from a
        // new scan stays highlighted.
        val sel = selectedDelegate.value?.address == dev.address
        Surface(
            modifier        = Modifier.fillMaxWidth().clickable(
                onClick = remember(dev) { SelectDeviceClick(dev, selectedDelegate) },
            ),
            shape           = RoundedCornerShape(8.dp),
            color           = if (sel) Color(0xFFE3F2FD) else AppColors.surfaceAlt,
        ) {
            DeviceCardContent(dev, deviceType, sel)
        }
    }
}
