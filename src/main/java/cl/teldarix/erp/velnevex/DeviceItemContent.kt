package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Contenido de cada fila de la lista de dispositivos: una tarjeta que se resalta
 * cuando el dispositivo es el seleccionado y que lo selecciona al pulsarla.
 */
class DeviceItemContent(
    private val items: List<BtDevice>,
    private val selected: MutableState<BtDevice?>,
    private val deviceType: BtDeviceType,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must be within items.
        val dev = items[index]
        // Selection is matched by address rather than object identity, so an equal device from a
        // new scan stays highlighted.
        val sel = selected.value?.address == dev.address
        Surface(
            modifier        = Modifier.fillMaxWidth().clickable(
                onClick = remember(dev) { SelectDeviceClick(dev, selected) },
            ),
            shape           = RoundedCornerShape(8.dp),
            color           = if (sel) Color(0xFFE3F2FD) else AppColors.surfaceAlt,
        ) {
            DeviceCardContent(dev, deviceType, sel)
        }
    }
}

/** Selects [device] in the list. */
class SelectDeviceClick(private val device: BtDevice, private val selected: MutableState<BtDevice?>) : () -> Unit {
    override fun invoke() {
        selected.value = device
    }
}

/** One device of the list: its name, its address and whether it is already paired. */
@Composable
fun DeviceCardContent(device: BtDevice, deviceType: BtDeviceType, isSelected: Boolean) {
    Column(Modifier.padding(10.dp)) {
        Text(device.name, color = AppColors.textPrimary, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
        Text(
            printerConnectionLabel(device.address) + " · " + device.address + if (device.isBonded) " · vinculado" else "",
            color = AppColors.textSecondary, fontSize = 11.sp,
        )
    }
}
