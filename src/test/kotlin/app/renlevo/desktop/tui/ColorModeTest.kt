/*
 * Checks how the terminal client picks a colour depth and what each depth draws. The first test
 * calls argument parsing, Theme.create and detectColorDepth directly, then checks which kind of
 * lanterna TextColor each mode returns for its highlight. The second test launches the whole
 * program under script(1) with a fresh temporary home. It collects everything the program writes
 * until Esc closes the connect form, then scans that output for ANSI foreground colour sequences.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.tui.Theme.ColorMode
import com.googlecode.lanterna.TextColor
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ColorModeTest {

    @Test
    fun `--colors picks the mode, else the terminal's names decide, and each mode draws in its own colours`() {
        assertEquals(TuiMain.Action.Terminal("16", true), TuiMain.parseArgs(arrayOf("--colors=16")))
        assertEquals(ColorMode.INDEXED_256, Theme.create("256").colorDepth)
        assertEquals(ColorMode.MONO, Theme.create("mono").colorDepth)
        // As these cases assert, truecolor in the second argument lifts xterm-256color to true
        // colour, but dumb stays mono even with it. vt100-am gives 16 colours while vt1000 gives
        // 256, so a name merely starting with vt100 is not enough for 16.
        assertEquals(ColorMode.TRUE_COLOR, Theme.detectColorDepth("xterm-256color", "truecolor"))
        assertEquals(ColorMode.MONO, Theme.detectColorDepth("dumb", "truecolor"))
        assertEquals(ColorMode.ANSI_16, Theme.detectColorDepth("vt100-am", ""))
        assertEquals(ColorMode.INDEXED_256, Theme.detectColorDepth("vt1000", ""))

        assertIs<TextColor.RGB>(Theme(ColorMode.TRUE_COLOR).highlightColor())
        assertIs<TextColor.Indexed>(Theme(ColorMode.INDEXED_256).highlightColor())
        assertIs<TextColor.ANSI>(Theme(ColorMode.ANSI_16).highlightColor())
        // Mono returns the terminal's default colour rather than any fixed colour.
        assertEquals(TextColor.ANSI.DEFAULT, Theme(ColorMode.MONO).highlightColor())
    }

    /** The program's start in a real terminal (script(1)) as a new user: what it drew, once Esc quit the connect form. */
    private fun startInTerminal(vararg env: Pair<String, String>, args: String): String {
        val home = Files.createTempDirectory("renlevo-tui")
        val java = "${System.getProperty("java.home")}/bin/java"
        val command = "$java -cp ${System.getProperty("java.class.path")} app.renlevo.desktop.MainKt --tui --no-anim $args"
        // script -q -f -e -c runs the command on a pseudo-terminal, so the program sees a real
        // TTY. The typescript goes to /dev/null, while the output still arrives on the process's
        // stdout.
        val process = ProcessBuilder("script", "-qfec", command, "/dev/null").apply {
            environment().apply {
                // These settings fix the environment that colour detection reads. The caller's
                // pairs are applied last with putAll, so they can override any of them.
                remove("DISPLAY"); put("TERM", "xterm-256color"); remove("COLORTERM"); remove("NO_COLOR"); put("LANG", "C.UTF-8")
                // XDG config, data and cache homes point into the temp directory, so each run
                // starts as a new user.
                listOf("CONFIG", "DATA", "CACHE").forEach { put("XDG_${it}_HOME", "$home/$it") }
                putAll(env)
            }
            redirectErrorStream(true)
        }.start()
        val drawn = StringBuilder()
        // Output is drained on its own thread so the pseudo-terminal never fills and stalls the
        // child. Appends are synchronised because the main thread reads the buffer while it grows.
        val reader = Thread {
            val chars = CharArray(4096); val input = process.inputStream.reader()
            while (true) { val n = input.read(chars); if (n < 0) break; synchronized(drawn) { drawn.appendRange(chars, 0, n) } }
        }.apply { start() }
        val deadline = System.currentTimeMillis() + 60_000
        // Polls every 200 ms for up to 60 seconds until the connect form's text appears. The extra
        // half second lets drawing finish before Esc, byte 27, is sent.
        while ("Navidrome" !in synchronized(drawn) { drawn.toString() } && System.currentTimeMillis() < deadline) Thread.sleep(200)
        Thread.sleep(500)
        process.outputStream.apply { write(27); flush() }
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "Esc on the connect form quits")
        reader.join(5_000)
        home.toFile().deleteRecursively()
        return drawn.toString()
    }

    @Test
    fun `in a real terminal NO_COLOR draws without colours, --colors=16 in the 16, and quitting gives the terminal back`() {
        // Matches SGR sequences that set a foreground colour: the basic 30-37, the 256-colour
        // 38;5;n form, or the true-colour 38;2;r;g;b form.
        val colour = Regex("\u001b\\[[0-9;]*(3[0-7]|38;5;[0-9]+|38;2;[0-9;]+)m")
        val plain = startInTerminal("NO_COLOR" to "1", args = "")
        assertTrue("Navidrome" in plain, "the connect form")
        assertFalse(colour.containsMatchIn(plain), "no colour with NO_COLOR")
        // ESC [?1049l leaves the alternate screen, so finding it shows the terminal was restored
        // on quit.
        assertTrue("\u001b[?1049l" in plain, "the terminal's own screen comes back")

        val sixteen = startInTerminal(args = "--colors=16")
        assertTrue(Regex("\u001b\\[[0-9;]*3[0-7]m").containsMatchIn(sixteen), "the 16 colours")
        // With --colors=16 the basic 30-37 codes must appear, and neither the 38;5 nor the 38;2
        // form may.
        assertFalse(Regex("\u001b\\[[0-9;]*38;[25];").containsMatchIn(sixteen), "none of the 256 or true colours")
    }
}
