package cl.teldarix.erp.velnevex

import erpserver.ErpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        closeApp()
        server.stop()
    }

    private fun waitUntil(condition: () -> Boolean) {
        repeat(250) { if (!condition()) Thread.sleep(20) }
        assertTrue(condition())
    }

    /** Runs one pass of the outbox and waits for it to end. */
    private fun flushAndWait(token: String) {
        OutboxWorker.flush(server.baseUrl, token)
        val running = OutboxWorker::class.java.getDeclaredField("running").apply { isAccessible = true }
        waitUntil { running.get(null) == false }
    }

    @Test
    fun refusedOperationBlocksTheQueueUntilDroppedAfterTenAttempts() {
        launchMain()
        val token = runBlocking { ErpApi.login(server.baseUrl, "demo@teldarix.cl", "demo1234") }.accessToken
        val item = """{"productName":"Café","quantity":1,"unitPriceCents":199000,"totalPriceCents":199000}"""
        enqueueApiMutation("POST", "/platform/erp/orders", """{"customerName":"Sin productos","items":[]}""", "biz-cafe-andes", "Pedido vacío")
        enqueueApiMutation("POST", "/platform/erp/orders", """{"customerName":"Después","items":[$item]}""", "biz-cafe-andes", "Pedido")
        // Each pass tries the head once; the refused one stays first and holds the other back. The
        // queue is read only between passes: a pass rewrites its file.
        var attemptsSeen = -1
        var passes = 0
        while (OutboxStore.all().firstOrNull()?.label == "Pedido vacío" && passes++ < 15) {
            assertEquals(2, OutboxStore.pendingCount())
            attemptsSeen = OutboxStore.all().first().attempts
            flushAndWait(token)
        }
        // Dropped once it had ten failed attempts, logged, and the one behind it replayed.
        assertEquals(10, attemptsSeen)
        assertEquals(0, OutboxStore.pendingCount())
        assertEquals(1, DroppedOpsLog.count())
        assertEquals("Pedido vacío", DroppedOpsLog.all().single().label)
        assertEquals("Después", server.records("biz-cafe-andes", "orders").last()["customerName"]!!.jsonPrimitive.content)
    }

    @Test
    fun queuedSaleLinesComeBackWithTheirTextAndNulls() {
        val line = jsonToAnyList("""[{"refId":"0012","note":null,"quantity":2}]""").single()
        assertEquals(mapOf("refId" to "0012", "note" to null, "quantity" to 2L), line)
    }

    @Test
    fun offlinePinCheckNeedsAVerifiedPinAndTheServerDecidesWhenItAnswers() = runBlocking {
        launchMain()
        val offline: suspend () -> Boolean = { throw ApiException("[E-RED] Error de red: no se pudo conectar con el servidor") }
        // Offline with nothing remembered: refused.
        assertEquals(false, verifyPinWithOfflineFallback(offline, {}) { LocalPinStore.verify("business", "b1", "4321") })
        // The server's answer wins while it answers, and a success is remembered for offline use.
        assertEquals(false, verifyPinWithOfflineFallback({ false }, { error("no debe recordarse") }) { true })
        assertEquals(true, verifyPinWithOfflineFallback({ true }, { LocalPinStore.remember("business", "b1", null, "4321") }) { false })
        // What the device keeps is a salted hash, not the PIN's plain SHA-256.
        val stored = SessionManager.getMapViewState("pin-business-b1")
        assertTrue(stored, stored.isNotBlank() && stored != sha256Hex("4321"))
        assertEquals(true, verifyPinWithOfflineFallback(offline, {}) { LocalPinStore.verify("business", "b1", "4321") })
        assertEquals(false, verifyPinWithOfflineFallback(offline, {}) { LocalPinStore.verify("business", "b1", "0000") })
        // A business error is not a network failure: no offline pass.
        assertEquals(false, verifyPinWithOfflineFallback({ throw ApiException("[E403-PERM] Sin acceso") }, {}) { true })
    }
}
