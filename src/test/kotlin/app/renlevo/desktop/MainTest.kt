/*
 * Runs the program's entry point in-process with standard output and error swapped for buffers,
 * and checks the exit code and text for --help and for an unknown option.
 */
package app.renlevo.desktop

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MainTest {

    /** Runs the start on [args] with standard output and error caught: exit code, output, errors. */
    private fun start(vararg args: String): Triple<Int, String, String> {
        val out = ByteArrayOutputStream(); val err = ByteArrayOutputStream()
        // Kept so the finally block restores both streams even if runMain throws.
        val (oldOut, oldErr) = System.out to System.err
        // Autoflush is on, so the text is already in the buffers when they are read.
        System.setOut(PrintStream(out, true)); System.setErr(PrintStream(err, true))
        try {
            return Triple(runMain(arrayOf(*args)), out.toString(), err.toString())
        } finally {
            System.setOut(oldOut); System.setErr(oldErr)
        }
    }

    @Test
    fun `help prints the usage and exits 0, an unknown option is refused with exit 2`() {
        val (helpCode, help, _) = start("--help")
        assertEquals(0, helpCode)
        assertTrue("renlevo --tui" in help)

        val (badCode, badOut, refusal) = start("--bogus")
        assertEquals(2, badCode)
        // A refused option prints nothing to standard output; its message goes to standard error
        // only.
        assertEquals("", badOut)
        assertTrue("unknown option --bogus" in refusal)
    }
}
