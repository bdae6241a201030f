package alrelor.ingenico.com.mposintegrado

import android.os.Looper
import com.alnolix.pclservice.PclService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where mposLib's answers arrive, until [done] or 5 s. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // mposLib interrupts the main thread after each sales-list page.
        Thread.interrupted()
        Thread.sleep(5)
    }
}

/** The text of a framed answer: the hex between STX and ETX, decoded. */
fun textOf(answer: String) = String(mposLib.hexStringToByteArray(answer.substring(2, answer.length - 4)), Charsets.ISO_8859_1)

@RunWith(RobolectricTestRunner::class)
class MposLibTest {
    private val lib = mposLib(PclService())
    private val answers = mutableListOf<String>()

    @Before fun listen() = lib.setOnTransactionFinishedListener { answers += it }

    /** Sends one framed command and returns the listener's answer. */
    private fun send(command: String): String {
        val before = answers.size
        assertEquals(0, lib.startTransaction(MposExample.frame(command)))
        idleUntil { answers.size > before }
        assertEquals(before + 1, answers.size)
        return answers.last()
    }

    @Test
    fun j31ASaleThroughMposLibIsApprovedForTheAmountAsked() {
        val sale = textOf(send("0200|1500|F0001")).split("|")
        assertEquals("0210", sale[0])
        assertEquals("F0001", sale[4])
        assertTrue(sale[7].matches(Regex("\\d{6}")))
        assertEquals("0", sale[10])
        assertEquals("1500", sale[18])
    }

    @Test
    fun answersAreFramedAndTheirLrcIsTheXorOfTheBody() {
        val answer = send("0200|990|F0002")
        assertEquals("02", answer.take(2))
        assertEquals("03", answer.substring(answer.length - 4, answer.length - 2))
        val body = answer.substring(2, answer.length - 4).chunked(2).map { it.toInt(16) }
        assertEquals("%02X".format(body.reduce { a, b -> a xor b }), answer.takeLast(2))
    }

    @Test
    fun salesListsAskOneRecordAtATimeAndAnswerOnceWhenTheListEnds() {
        // With no sales the first page is already the end marker, answered as it is.
        assertEquals("0261|11|", textOf(send("0260|1")).take(8))
        send("0200|1500|F0001")
        send("0270|2500|F0002||||JUAN PEREZ")
        // One answer for the whole list: the records joined by 05, the list closed by a separator.
        val list = textOf(send("0260|1"))
        val records = list.split('\u0005').map { it.split("|") }
        assertEquals(listOf("F0001", "F0002"), listOf(records[0][4], records[1][3]))
        assertTrue(list.endsWith("|"))
        // The count starts again at record 1; the new-products list adds DFFF24 and DFFF32.
        val newList = textOf(send("0290|1")).split('\u0005')
        assertEquals(2, newList.size)
        assertTrue(newList[0].startsWith("0291|"))
        assertTrue(newList[1].endsWith("|JUAN PEREZ|"))
    }

    @Test
    fun aPollIsAnsweredWithABare06() {
        assertEquals("06", send("0100"))
    }
}
