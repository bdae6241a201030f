package cl.teldarix.erp.velnevex

fun MonoRaster.scaledToWidth(targetDots: Int): MonoRaster {
    // A non-positive or unchanged width returns the same instance.
    if (targetDots <= 0 || targetDots == width) return this
    val outWidthBytes = (targetDots + 7) / 8
    val newRows = ByteArray(height * outWidthBytes)
    for (y in 0 until height) {
        val srcRow = y * widthBytes
        val dstRow = y * outWidthBytes
        for (x in 0 until targetDots) {
            // Nearest-neighbour sampling: going from 400 to 200 dots, x=3 reads srcX=6. Bits are
            // most significant first, so 0x80 is dot 0 of each byte.
            val srcX = ((x.toLong() * width.toLong()) / targetDots.toLong()).toInt().coerceIn(0, width - 1)
            val srcByte = rows[srcRow + (srcX ushr 3)].toInt()
            val bitSet = (srcByte ushr (7 - (srcX and 7))) and 1
            if (bitSet == 1) {
                newRows[dstRow + (x ushr 3)] =
                    (newRows[dstRow + (x ushr 3)].toInt() or (0x80 ushr (x and 7))).toByte()
            }
        }
    }
    return MonoRaster(width = targetDots, height = height, widthBytes = outWidthBytes, rows = newRows)
}
