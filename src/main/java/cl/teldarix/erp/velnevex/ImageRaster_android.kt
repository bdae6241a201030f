package cl.teldarix.erp.velnevex

import android.graphics.BitmapFactory
import android.util.Base64

import kotlin.math.max

fun decodePngToMonoRaster(
    pngBase64: String,
    maxWidthDots: Int,
): MonoRaster? {
    return try {
        val bytes = Base64.decode(pngBase64, Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val w0 = bmp.width
        val h = bmp.height
        val pixels = IntArray(w0 * h)
        bmp.getPixels(pixels, 0, w0, 0, 0, w0, h)
        fun isDark(
            x: Int,
            y: Int,
        ): Boolean {
            val c = pixels[y * w0 + x]
            val a = (c ushr 24) and 0xFF
            val r0 = (c shr 16) and 0xFF
            val g0 = (c shr 8) and 0xFF
            val b0 = c and 0xFF
            // Composites over white: a=0 gives 255, so fully transparent pixels never print.
            val r = (r0 * a + (255 - a) * 255) / 255
            val g = (g0 * a + (255 - a) * 255) / 255
            val b = (b0 * a + (255 - a) * 255) / 255
            // Rec. 601 luma weights. Luminance below 128 counts as a printed dot.
            val lum = (r * 299 + g * 587 + b * 114) / 1000
            return lum < 128
        }

        var minX = w0
        var maxX = -1
        // Finds the leftmost and rightmost columns holding any dark pixel. Each column stops at
        // its first dark pixel because only x matters.
        for (x in 0 until w0) {
            for (y in 0 until h) {
                if (isDark(x, y)) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    break
                }
            }
        }
        // An image with no dark pixel gives null.
        if (maxX < 0) return null
        val srcW = maxX - minX + 1
        // The cropped width is stretched or shrunk to exactly targetW, never below 8 dots. The
        // height is kept.
        val targetW = max(8, maxWidthDots)
        val widthBytes = (targetW + 7) / 8
        val rows = ByteArray(widthBytes * h)
        for (y in 0 until h) {
            for (x in 0 until targetW) {
                // sx stays within minX..maxX. With srcW=100 and targetW=200, x=199 reads minX+99.
                val sx = minX + ((x.toLong() * srcW.toLong()) / targetW.toLong()).toInt()
                if (isDark(sx, y)) {
                    val idx = y * widthBytes + (x ushr 3)
                    rows[idx] = (rows[idx].toInt() or (0x80 ushr (x and 7))).toByte()
                }
            }
        }
        MonoRaster(width = targetW, height = h, widthBytes = widthBytes, rows = rows)
    } catch (_: Exception) {
        null
    }
}
