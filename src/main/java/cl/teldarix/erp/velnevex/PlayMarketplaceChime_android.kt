/*
 * Plays the notification sound in a loop for marketplace alerts and keeps the current player in a
 * shared top-level variable. Starting first stops and releases any previous player, and every
 * failure is logged and leaves no player stored.
 */
package cl.teldarix.erp.velnevex

import android.media.MediaPlayer

private var chimePlayer: MediaPlayer? = null

fun startMarketplaceChimeLoop() {
    stopMarketplaceChimeLoop()
    val player = try {
        MediaPlayer.create(TeldarixApplication.appContext, R.raw.notification_sound)
    } catch (error: Exception) {
        println("[MarketplaceAlerts] No se pudo cargar el sonido: ${error.message}")
        null
    }
    if (player == null) {
        println("[MarketplaceAlerts] El recurso notification_sound no está disponible.")
        return
    }
    player.isLooping = true
    chimePlayer = player
    try {
        player.start()
    } catch (error: Exception) {
        chimePlayer = null
        player.release()
        println("[MarketplaceAlerts] No se pudo iniciar el sonido: ${error.message}")
    }
}

fun stopMarketplaceChimeLoop() {
    val player = chimePlayer ?: return
    // Cleared first so that a second stop call returns early instead of releasing again.
    chimePlayer = null
    try {
        if (player.isPlaying) player.stop()
    } catch (error: IllegalStateException) {
        println("[MarketplaceAlerts] No se pudo detener el sonido: ${error.message}")
    } finally {
        // Release runs even when stop throws, so the player is always freed.
        player.release()
    }
}
