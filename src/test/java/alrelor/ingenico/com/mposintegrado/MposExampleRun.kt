package alrelor.ingenico.com.mposintegrado

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example command: runs MposExample, a sale and a poll through mposLib with the
 * stand-in terminal, under Robolectric and prints the listener's answers. Run by name only.
 */
@RunWith(RobolectricTestRunner::class)
class MposExampleRun {
    @Test
    fun run() {
        val out = ByteArrayOutputStream()
        MposExample.run(PrintStream(out, true))
        idleUntil { out.toString().lines().size > 2 }
        print(out)
    }
}
