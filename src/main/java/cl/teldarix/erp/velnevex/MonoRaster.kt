/*
 * Bundles raster dimensions with a row byte array; the generated equals compares rows by
 * reference, not by contents.
 */
package cl.teldarix.erp.velnevex

data class MonoRaster(
    val width: Int,
    val height: Int,
    val widthBytes: Int,
    val rows: ByteArray
)
