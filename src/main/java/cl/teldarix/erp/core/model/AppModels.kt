/*
 * Builds the fixed catalog of point-of-sale modes, with one PosConfigurationOption per
 * PosConfigurationType in the enum's declaration order, each carrying Spanish title, subtitle and
 * description text. configurationLabel separately maps each type to a short Spanish mode label.
 * Both hold static data only, with no shared state or required call order.
 */
package cl.teldarix.erp.core.model

/**
 * The list is read-only and built once. Nothing checks it against the enum, so a new
 * PosConfigurationType constant must be added here by hand or it will be missing from the catalog.
 */
val posConfigurationOptions = listOf(
    PosConfigurationOption(
        type = PosConfigurationType.SALES,
        title = "Punto de ventas",
        subtitle = "Ventas generales y mostrador",
        description = "Interfaz mas transversal para caja, cobro, consulta de ventas y operacion comercial general."
    ),
    PosConfigurationOption(
        type = PosConfigurationType.MINIMARKET,
        title = "Minimarket",
        subtitle = "Retail, abarrotes y venta minorista",
        description = "Prioriza inventario, reposicion, codigos de barra, stock y dinamica de caja rapida."
    ),
    PosConfigurationOption(
        type = PosConfigurationType.RESTAURANT,
        title = "Restaurant",
        subtitle = "Comida rapida, sushi o food service",
        description = "Enfatiza pedidos, cola operativa, caja del local y flujo de cocina o despacho."
    ),
    PosConfigurationOption(
        type = PosConfigurationType.GROCERY,
        title = "Abarrotes",
        subtitle = "Tienda de conveniencia y abarrotes",
        description = "Gestion de inventario por unidad, codigos de barra, reposicion rapida y venta asistida."
    ),
    PosConfigurationOption(
        type = PosConfigurationType.CLOTHING,
        title = "Tienda de ropa",
        subtitle = "Boutique, zapateria y accesorios",
        description = "Variantes por talle y color, inventario de prendas, venta rapida y gestion de stock."
    ),
    PosConfigurationOption(
        type = PosConfigurationType.CAFE_BAR,
        title = "Cafeteria / Bar",
        subtitle = "Cafe, bar, heladeria y picoteo",
        description = "Pedidos por mesa, caja rapida, menu digital y flujo de preparacion."
    )
)

/**
 * Because this when is used as an expression over an enum, it must be exhaustive. A new
 * PosConfigurationType constant will not compile until a label branch is added here.
 */
fun configurationLabel(type: PosConfigurationType): String =
    when (type) {
        PosConfigurationType.SALES -> "Modo ventas"
        PosConfigurationType.MINIMARKET -> "Modo minimarket"
        PosConfigurationType.RESTAURANT -> "Modo restaurant"
        PosConfigurationType.GROCERY -> "Modo abarrotes"
        PosConfigurationType.CLOTHING -> "Modo tienda de ropa"
        PosConfigurationType.CAFE_BAR -> "Modo cafeteria/bar"
    }
