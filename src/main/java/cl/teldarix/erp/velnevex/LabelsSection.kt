package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Configuración → Dispositivos → Etiquetas: the test sticker and the sticker designer (4 dp per mm). */
@Composable
internal fun LabelsSection() {
    val elements = remember {
        mutableStateListOf(
            StickerElement(1, StickerElementType.NAME, "Producto", 2f, 2f, 20, 30f, 6f),
            StickerElement(2, StickerElementType.PRICE, "$1.990", 2f, 10f, 24, 20f, 6f),
            StickerElement(3, StickerElementType.BARCODE, "7801234567890", 2f, 18f, 20, 30f, 10f),
        )
    }
    val selectedId = remember { mutableStateOf(0) }
    val undoStack = remember { mutableStateListOf<List<ElementSnapshot>>() }
    val guides = remember { mutableStateOf<GuideLines?>(null) }
    val snap = remember { mutableStateOf(true) }
    val widthMm = remember { mutableStateOf(PrintSettings.sticker.widthMm.roundToInt().coerceIn(20, 200)) }
    val heightMm = remember { mutableStateOf(30) }
    val scale = with(LocalDensity.current) { 4.dp.toPx() }
    Column {
        Text("Etiquetas", fontWeight = FontWeight.Bold)
        Button(onClick = { ErpIo.scope.launch { printTestSticker() } }) { Text("Imprimir etiqueta de prueba") }
        Box(Modifier.size((widthMm.value * 4).dp, (heightMm.value * 4).dp).background(AppColors.surface).border(1.dp, AppColors.border)) {
            guides.value?.let { g ->
                if (g.vCenter) Box(Modifier.align(Alignment.Center).width(1.dp).fillMaxHeight().background(AppColors.accent))
                if (g.hCenter) Box(Modifier.align(Alignment.Center).height(1.dp).fillMaxWidth().background(AppColors.accent))
            }
            elements.forEach { el ->
                Box(
                    Modifier.offset { IntOffset((el.x * scale).roundToInt(), (el.y * scale).roundToInt()) }
                        .size((el.width * 4).dp, (el.height * 4).dp)
                        .border(1.dp, if (selectedId.value == el.id) AppColors.accent else AppColors.border)
                        .pointerInput(el, StickerDragHandler(el, selectedId, undoStack, elements, guides, scale, 1f, snap, widthMm, heightMm))
                ) { Text(el.text, color = AppColors.textPrimary) }
            }
        }
        Row {
            Button(onClick = {
                undoStack.removeLastOrNull()?.let { last ->
                    elements.clear()
                    elements.addAll(last.map { StickerElement(it.id, it.type, it.text, it.x, it.y, it.fontSize, it.width, it.height, it.showText) })
                }
            }, enabled = undoStack.isNotEmpty()) { Text("Deshacer") }
            Button(onClick = {
                val job = TsplPrinter.formatStickerFromElements(elements.toList(), widthMm.value, heightMm.value)
                ErpIo.scope.launch { PrintJobs.printSticker(job) }
            }) { Text("Imprimir etiqueta") }
        }
    }
}
