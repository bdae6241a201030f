/*
 * Defines four fixed kinds of sticker element as enum constants.
 */
package cl.teldarix.erp.velnevex

enum class StickerElementType {
    NAME,
    PRICE,
    BARCODE,
    TEXT
}
