/*
 * Provides a draggable calculator popup for a Compose UI, plus a small square button meant to open
 * it. Key presses append characters to a display string, and every change to that string triggers
 * a LaunchedEffect that runs it through evalCalc. evalCalc is a recursive-descent parser split
 * into calcEval for sums, calcTerm for products and calcFactor for numbers, parentheses and unary
 * minus; each returns the value along with the index where it stopped. Position, display text,
 * result, error message and the pin flag are remembered state local to FloatingCalculator. The pin
 * flag decides whether the popup takes focus and whether outside taps close it.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import cl.teldarix.erp.core.ui.theme.AppColors
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Fixed colors, unlike the theme-derived ones below. CalcBg and CalcBtnBg hold the same value,
 * which matters for the accent-border check in CalcBtn.
 */
private val CalcBg = Color(0xFFFFFFFF)
private val CalcBtnBg = Color(0xFFFFFFFF)
private val CalcText = Color(0xFF16212B)

/**
 * Each of these is a getter, so every read goes back to AppColors instead of keeping a value
 * captured once.
 */
private val calcBorder: Color get() = AppColors.border
private val calcHeaderBg: Color get() = AppColors.surfaceAlt
private val calcBtnBorder: Color get() = AppColors.border
private val calcMuted: Color get() = AppColors.textSecondary
private val calcAccent: Color get() = AppColors.accent
private val calcDark: Color get() = AppColors.textPrimary

/**
 * Keypad layout, rendered row by row. Each label is also the exact text appended to the display
 * when pressed; plus, delete and equals are built separately in a bottom row.
 */
private val calcButtons = listOf(
    listOf("7", "8", "9", "/"),
    listOf("4", "5", "6", "*"),
    listOf("1", "2", "3", "-"),
    listOf("0", ".", "(", ")"),
)

/**
 * Strips every character except digits, the four operators, parentheses and the dot, so spaces or
 * letters never reach the parser. Returns an empty string for empty input, otherwise a formatted
 * number. Every parse failure, including a NumberFormatException from a malformed number such as
 * "1.2.3", is turned into one ArithmeticException, which callers show as the invalid message.
 */
private fun evalCalc(expr: String): String {
    val clean = expr.replace(Regex("[^0-9+\\-*/().]"), "").trim()
    if (clean.isEmpty()) return ""
    return try {
        val result = calcEval(clean, 0)
        // Text left unread, such as "2(3)" or a stray ")", makes the expression unreadable.
        if (result.second < clean.length) throw IllegalArgumentException(clean.drop(result.second))
        // Whole results print without decimals: 6/2 gives 3.0, which survives the Long round-trip
        // and prints as "3". Other results are rounded to two places, then trailing zeros and the
        // dot are dropped, so 7/2 gives "3.50" then "3.5", and 1/3 gives "0.33". Locale.US keeps
        // the dot as separator; a comma would be removed by the filter on re-evaluation, turning
        // "3,5" into 35.
        if (result.first == result.first.toLong().toDouble())
            result.first.toLong().toString()
        else
            "%.2f".format(Locale.US, result.first).trimEnd('0').trimEnd('.')
    } catch (_: Exception) {
        throw ArithmeticException()
    }
}
/**
 * Lowest precedence level. It reads one term, then folds each following + or - term into the
 * running value left to right, so "8-3-2" gives (8-3)-2 = 3. It stops at the first character that
 * is not + or - and returns that index, letting evalCalc or a parenthesised factor check what
 * follows.
 */
private fun calcEval(expr: String, pos: Int): Pair<Double, Int> {
    var (left, end) = calcTerm(expr, pos)
    while (end < expr.length) {
        val op = expr[end]
        if (op != '+' && op != '-') break
        end++
        val (right, rightEnd) = calcTerm(expr, end)
        left = if (op == '+') left + right else left - right
        end = rightEnd
    }
    return left to end
}
/**
 * Same loop one level tighter, so * and / bind before + and -, because calcEval only ever sees
 * whole terms. For "2+3*4", calcEval reads 2, then the term 3*4 = 12, for a total of 14.
 */
private fun calcTerm(expr: String, pos: Int): Pair<Double, Int> {
    var (left, end) = calcFactor(expr, pos)
    while (end < expr.length) {
        val op = expr[end]
        if (op != '*' && op != '/') break
        end++
        val (right, rightEnd) = calcFactor(expr, end)
        left = if (op == '*') left * right else left / right
        end = rightEnd
    }
    return left to end
}

private fun calcFactor(expr: String, pos: Int): Pair<Double, Int> {
    // Running off the end yields 0 without consuming anything, so a missing last operand counts as
    // zero: "5+" evaluates to 5 and "5*" to 0.
    if (pos >= expr.length) return 0.0 to pos
    return when (expr[pos]) {
        '(' -> {
            // Parses a full sum inside the parentheses. The closing ')' is consumed only if
            // present, so an unclosed "(2+3" still evaluates to 5.
            val (v, e1) = calcEval(expr, pos + 1)
            val end = if (e1 < expr.length && expr[e1] == ')') e1 + 1 else e1
            v to end
        }
        '-' -> {
            val (v, e) = calcFactor(expr, pos + 1)
            -v to e
        }
        else -> {
            var end = pos
            while (end < expr.length && (expr[end].isDigit() || expr[end] == '.')) end++
            expr.substring(pos, end).toDouble() to end
        }
    }
}

/**
 * A fixed 32dp clickable square showing the calculator icon. It holds no state and only forwards
 * the click, so showing FloatingCalculator is left to the caller.
 */
@Composable
fun FloatingCalculatorButton(onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .size(32.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = AppColors.surface,
        border = BorderStroke(1.dp, Color(0xFFD3DCE2)),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Calculate, "Calculadora", Modifier.size(18.dp), tint = calcDark)
        }
    }
}

/**
 * Hosts the calculator in a Popup. onDismiss is called from the close button, and from outside
 * taps only while unpinned. Nothing here hides the popup itself, so the caller must stop composing
 * it.
 */
@Composable
fun FloatingCalculator(onDismiss: () -> Unit) {
    // Popup offset in pixels, because IntOffset is applied unscaled. It starts at 100, 200 and
    // changes only by dragging the header.
    var offsetX by remember { mutableStateOf(100f) }
    var offsetY by remember { mutableStateOf(200f) }
    var display by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var alwaysOnTop by remember { mutableStateOf(true) }

    // Keyed on display, so every keypress, DEL, clear or '=' re-evaluates the whole string for the
    // live preview. A blank string clears both result and error instead of being evaluated.
    LaunchedEffect(display) {
        if (display.isBlank()) {
            result = ""
            error = ""
            return@LaunchedEffect
        }
        // A half-typed expression such as "2(" shows the invalid message until it parses again.
        // Result and error are kept mutually exclusive.
        try {
            result = evalCalc(display)
            error = ""
        } catch (_: Exception) {
            result = ""
            error = "Invalida"
        }
    }

    // While pinned, the popup is not focusable and outside taps are ignored. When unpinned, it
    // takes focus and an outside tap calls onDismiss.
    Popup(
        offset = IntOffset(offsetX.roundToInt(), offsetY.roundToInt()),
        onDismissRequest = { if (!alwaysOnTop) onDismiss() },
        properties = PopupProperties(focusable = !alwaysOnTop),
    ) {
        Surface(
            modifier = Modifier.width(260.dp),
            shape = RoundedCornerShape(4.dp),
            color = CalcBg,
            border = BorderStroke(1.dp, calcBorder),
            shadowElevation = 16.dp,
        ) {
            Column {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerInput(Unit) {
                            // Dragging the header moves the popup
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                // Adding each drag delta to state moves the Popup offset on
                                // recomposition. pointerInput is keyed on Unit, so the gesture
                                // detector is not restarted while the offsets change.
                                offsetX += dragAmount.x
                                offsetY += dragAmount.y
                            }
                        },
                    color = calcHeaderBg,
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text("Calculadora", color = CalcText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Row {
                            // Toggling the pin recomposes the Popup with new properties. The pin
                            // icon takes the accent tint while pinned.
                            IconButton(onClick = { alwaysOnTop = !alwaysOnTop }, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Default.PushPin, "Pin", Modifier.size(14.dp),
                                    tint = if (alwaysOnTop) calcAccent else calcMuted)
                            }
                            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Default.Close, "Cerrar", Modifier.size(14.dp), tint = calcMuted)
                            }
                        }
                    }
                }
                Column(
                    Modifier.padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(2.dp),
                        color = CalcBg,
                        border = BorderStroke(1.dp, calcBtnBorder),
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text(
                                display.ifEmpty { "0" },
                                modifier = Modifier.fillMaxWidth(),
                                color = CalcText,
                                fontSize = 20.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 2,
                            )
                            Spacer(Modifier.height(4.dp))
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Status line priority: an error wins over a result, and with
                                // neither the idle label is shown.
                                Text(
                                    when {
                                        error.isNotEmpty() -> error
                                        result.isNotEmpty() -> "= $result"
                                        else -> "Lista"
                                    },
                                    color = calcMuted,
                                    fontSize = 11.sp,
                                )
                                // Clearing only resets display; the effect above then empties
                                // result and error.
                                Surface(
                                    Modifier.clickable { display = "" },
                                    shape = RoundedCornerShape(2.dp),
                                    color = AppColors.surfaceAlt,
                                    border = BorderStroke(1.dp, Color(0xFFD3DCE2)),
                                ) {
                                    Text("Limpiar", Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = CalcText, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        for (row in calcButtons) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                for (btn in row) {
                                    // Each key appends its label verbatim, with no check on the
                                    // sequence. Validity is decided only when the effect re-parses
                                    // the string.
                                    CalcBtn(btn, Modifier.weight(1f)) { display += btn }
                                }
                            }
                        }
                        // Bottom row: +, DEL, =
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            CalcBtn("+", Modifier.weight(2f)) { display += "+" }
                            // The guard makes DEL a no-op on an empty display.
                            CalcBtn("DEL", Modifier.weight(1f)) { if (display.isNotEmpty()) display = display.dropLast(1) }
                            CalcBtn("=", Modifier.weight(1f), bg = CalcBg, fg = calcAccent) {
                                // '=' replaces the display with the formatted result, so further
                                // keys continue from it. On failure the display is kept and only
                                // the error is set. An empty display evaluates to an empty result
                                // and stays empty.
                                try { val r = evalCalc(display); display = r; result = r; error = "" }
                                catch (_: Exception) { error = "Invalida" }
                            }
                        }
                    }
                }
            }
        }
    }
}
@Composable
private fun CalcBtn(
    label: String,
    modifier: Modifier = Modifier,
    bg: Color = CalcBtnBg,
    fg: Color = CalcText,
    onClick: () -> Unit,
) {
    // The caller's modifier carries the row weight, so keys stretch across their row. The accent
    // border is chosen only when bg equals CalcBg and fg equals calcAccent, which among these
    // calls is only the '=' key. Because CalcBtnBg has the same color as CalcBg, bg alone could
    // not tell it apart.
    Surface(
        modifier.height(36.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(6.dp),
        color = bg,
        border = BorderStroke(1.dp, if (bg == CalcBg && fg == calcAccent) calcAccent else calcBtnBorder),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
