package cl.teldarix.erp.velnevex

/**
 * Lenguaje de la impresora destino:
 *
 *  - [AUTO] detecta por el nombre de la impresora.
 *  - [ESC_POS] forzado.
 *  - [TSPL] forzado.
 */
enum class PrintFormat { AUTO, ESC_POS, TSPL }
