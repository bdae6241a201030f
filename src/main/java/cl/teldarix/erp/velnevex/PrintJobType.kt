/*
 * Selects between BOLETA and STICKER jobs, each with its own PrintProfile in PrintSettings.
 */
package cl.teldarix.erp.velnevex

enum class PrintJobType { BOLETA, STICKER }
