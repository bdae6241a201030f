package cl.teldarix.erp.velnevex

/** Rectangle with origin (x, y), width w and height h. */
internal data class BlobRectF(val x: Float, val y: Float, val w: Float, val h: Float)
