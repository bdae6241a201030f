package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Configuracion de tabs disponibles.
 */
@Serializable
data class TabConfig(
    val enabledModes: List<String> = listOf("local", "orders", "kds"),
    val defaultMode: String = "local",
    val hiddenMenuItems: List<String> = emptyList()
) {

    /** Opciones legibles de los modos habilitados. */
    fun toDisplayOptions(): List<String> =
        enabledModes.map { mode ->
            when (mode) {
                "local" -> "Local"
                "orders" -> "Pedidos"
                "kds" -> "KDS"
                else -> mode.replaceFirstChar { it.uppercase() }
            }
        }

    /** Modo default como label legible. */
    fun defaultDisplayMode(): String =
        when (defaultMode) {
            "local" -> "Local"
            "orders" -> "Pedidos"
            "kds" -> "KDS"
            else -> "Local"
        }
}
