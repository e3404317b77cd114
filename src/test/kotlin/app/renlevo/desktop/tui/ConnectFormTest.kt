/*
 * Drives the connect form by keys alone and reads back what it draws on a 100x40 virtual terminal,
 * in mono with ASCII only. Keys go through handleKey. Enter on the last field returns a
 * ConnectRequest carrying the typed values, and the card then shows the host being reached.
 * failConnect replaces that message with the given error.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.tui.WelcomeScreen.ConnectForm
import app.renlevo.desktop.tui.WelcomeScreen.ConnectOutcome
import com.googlecode.lanterna.TerminalSize
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import com.googlecode.lanterna.screen.TerminalScreen
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ConnectFormTest {

    /**
     * Each character is sent as a plain key with neither Ctrl nor Alt, and every key carries the
     * same 0L time.
     */
    private fun ConnectForm.type(text: String) = text.forEach { handleKey(KeyStroke(it, false, false), 0L) }

    private fun ConnectForm.enter() = handleKey(KeyStroke(KeyType.Enter), 0L)

    private fun screenText(form: ConnectForm, theme: Theme): String {
        val terminal = DefaultVirtualTerminal(TerminalSize(100, 40))
        val screen = TerminalScreen(terminal).apply { startScreen() }
        // Each call draws onto a fresh screen, so the text shows only the form's current state.
        form.draw(Canvas(screen.newTextGraphics(), 100, 40, theme), 40, 0, 0L) {}
        screen.refresh()
        return (0 until 40).joinToString("\n") { y ->
            (0 until 100).joinToString("") { x -> terminal.getCharacter(x, y).characterString }
        }
    }

    @Test
    fun `typing the address and credentials signs in, and a refusal shows on the card`() {
        val theme = Theme(Theme.ColorMode.MONO, asciiOnly = true)
        val form = ConnectForm(theme, false)
        assertTrue("Server URL" in screenText(form, theme))

        form.type("http://127.0.0.1:4533"); form.enter()
        // This second Enter passes the field between the address and the username without typing
        // anything.
        form.enter()
        form.type("demo"); form.enter()
        form.type("demo")
        // Only Enter on the password field yields the request; the earlier Enters only move
        // between fields.
        val outcome = assertIs<ConnectOutcome.ConnectRequest>(form.enter())
        assertEquals("http://127.0.0.1:4533", outcome.form.serverUrl)
        assertEquals("demo", outcome.form.username)
        assertEquals("demo", outcome.form.password)
        // Before failConnect is called, the card names the host being reached.
        assertTrue("Reaching 127.0.0.1" in screenText(form, theme))

        form.failConnect("Wrong username or password.")
        assertTrue("Wrong username or password." in screenText(form, theme))
    }
}
