package app.renlevo.desktop.tui

import app.renlevo.android.model.BooleanParser
import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.RemoteReply
import app.renlevo.android.model.SettingsLinkCodec
import app.renlevo.desktop.DesktopViewModel
import app.renlevo.desktop.data.AppDirectories
import com.googlecode.lanterna.screen.Screen
import com.googlecode.lanterna.screen.TerminalScreen
import com.googlecode.lanterna.terminal.DefaultTerminalFactory
import com.sun.jna.Library
import com.sun.jna.Native
import kotlin.text.Charsets
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Entry point of the `--tui` mode and of the command line.
 *
 * The TUI is a shell over the same `DesktopViewModel` the window uses. This file decides
 * what to start; the interactive loop is [TuiController].
 */
internal object TuiMain {

    sealed interface Action {
        /** The window; [plain] opens it without Frosted Glass. */
        data class Window(val plain: Boolean = false) : Action
        /** The terminal client, in [colors] (null for the default), with or without the animation. */
        data class Terminal(
            val colors: String?,
            val animate: Boolean
        ) : Action
        /**
         * A remote command for the RenleVo already running on this account, and [then] what
         * starts when none is. [announceNoDisplay] is true when that is the terminal client
         * because there is no display rather than because it was asked for.
         */
        data class Remote(
            val command: DeepLinkAction,
            val then: Action,
            val announceNoDisplay: Boolean
        ) : Action
        /** The speakers and TVs on this network, without starting anything else. */
        data object CastScan : Action
        /** The playing track as JSON, for `--current-track`. */
        data object CurrentTrack : Action
        /** Something to print instead, and the exit code it carries. */
        data class Message(val text: String, val exitCode: Int = 0) : Action
    }

    /**
     * Interprets the command line. A remote command is dispatched to the running RenleVo
     * first and, only when none is running, starts one with that command applied; a TUI
     * command without one specified runs in the terminal.
     */
    fun parseArgs(args: Array<String>): Action {
        var tui = false
        var shuffle = false
        var plain = false
        var colors: String? = null
        // Animation stays on when the variable is unset, blank or "0". Any other value, such as
        // "1", turns it off.
        var animate = System.getenv("RENLEVO_TUI_NO_ANIM").let { it.isNullOrBlank() || it == "0" }
        var command: Pair<String, String>? = null
        var index = 0
        while (index < args.size) {
            val arg = args[index]
            index += 1
            val name = arg.substringBefore('=')
            if (name in valueOptions) {
                val value = when {
                    '=' in arg -> arg.substringAfter('=')
                    // The next argument is taken as the value only when it exists and does not
                    // start with "--". So "--search --tui" and a trailing "--search" both end with
                    // a null value and exit 2.
                    args.getOrNull(index)?.startsWith("--") == false -> args[index].also { index += 1 }
                    else -> null
                }
                // A blank value, as in "--search=", is rejected like a missing one.
                if (value.isNullOrBlank()) {
                    return Action.Message("RenleVo: $name needs a value\n\n$USAGE", exitCode = 2)
                }
                // Any second command is rejected, whatever the order. This applies to value
                // options, --toggle-favorite and bare settings links alike.
                if (command != null) {
                    return Action.Message("RenleVo: one command at a time\n\n$USAGE", exitCode = 2)
                }
                command = name to value
                continue
            }
            if (arg == "--toggle-favorite") {
                if (command != null) {
                    return Action.Message("RenleVo: one command at a time\n\n$USAGE", exitCode = 2)
                }
                command = arg to ""
                continue
            }
            // A settings link on its own does what --settings-link does.
            if (SettingsLinkCodec.isSettingsLink(arg)) {
                if (command != null) {
                    return Action.Message("RenleVo: one command at a time\n\n$USAGE", exitCode = 2)
                }
                command = "--settings-link" to arg
                continue
            }
            when (arg) {
                "--shuffle" -> shuffle = true
                // The skill IS the command set, in the format a skill file travels in.
                "--agent-skill" -> return Action.Message(SkillDocument.skillText().trimEnd())
                "--tui", "-t" -> tui = true
                "--no-anim" -> {
                    // --no-anim, like --colors=, implies the terminal client.
                    animate = false
                    tui = true
                }
                "--cast-scan" -> return Action.CastScan
                "--current-track" -> return Action.CurrentTrack
                "--no-frosted-glass", "--no-frost" -> plain = true
                else -> when {
                    // "--colors" without "=" is not matched here and falls through to the
                    // unknown-option error.
                    arg.startsWith("--colors=") -> {
                        colors = arg.substringAfter('=')
                        tui = true
                    }
                    arg == "--help" || arg == "-h" -> return Action.Message(USAGE)
                    // This version string also opens USAGE, so the two must change together.
                    arg == "--version" || arg == "-v" -> return Action.Message("RenleVo 1.0.95")
                    // Help and version are checked first, so "-h" and "-v" are never reported as
                    // unknown options.
                    arg.startsWith("-") -> return Action.Message(
                        "RenleVo: unknown option $arg\n\n$USAGE", exitCode = 2
                    )
                    else -> return Action.Message(
                        "RenleVo: $arg is not an option, and there is nothing to do with it. " +
                            "A query is ONE argument, so quote the whole of it.\n\n$USAGE",
                        exitCode = 2
                    )
                }
            }
        }
        // With no display on Linux the terminal client starts even when it was not asked for.
        val headless = !tui && isHeadless()
        val base: Action = when {
            tui -> Action.Terminal(colors, animate)
            // --colors= always sets tui, so when the headless branch is reached no colors were
            // given.
            headless -> Action.Terminal(null, animate)
            else -> Action.Window(plain)
        }
        // The value is checked before the remote command is built. Because of that, parse(value)
        // at the SetOfflineMode step is never null.
        command?.takeIf { (name, value) ->
            name == "--offline-mode" && BooleanParser.parseBoolean(value) == null
        }?.let {
            return Action.Message(
                "RenleVo: --offline-mode takes on or off\n\n" + USAGE, exitCode = 2
            )
        }
        // Only --search reaches the else branch. The other value options and --toggle-favorite are
        // matched by name.
        val remote: DeepLinkAction? = command?.let { (flag, value) ->
            when (flag) {
                "--play-artist" -> DeepLinkAction.PlayArtist(value.trim(), shuffle)
                "--toggle-favorite" -> DeepLinkAction.ToggleFavorite
                "--offline-mode" -> DeepLinkAction.SetOfflineMode(BooleanParser.parseBoolean(value) == true)
                "--settings-link" -> DeepLinkAction.OpenSettingsLink(value.trim())
                "--play-playlist" -> DeepLinkAction.PlayPlaylist(value.trim(), shuffle)
                else -> DeepLinkAction.Search(value.trim())
            }
        }
        // --shuffle needs a command, and one that plays something.
        if (shuffle && !(remote is DeepLinkAction.PlayArtist ||
                remote is DeepLinkAction.PlayPlaylist)
        ) {
            return Action.Message(
                "RenleVo: --shuffle goes with --play-artist or --play-playlist\n\n$USAGE", exitCode = 2
            )
        }
        // The no-display notice is printed here only when no command is given. With a command,
        // announceNoDisplay hands that notice to whoever runs the Remote action.
        return remote?.let {
            Action.Remote(it, then = base, announceNoDisplay = headless)
        } ?: base.also {
            if (headless) {
                System.err.println(
                    "RenleVo: no display found, starting the terminal client. --help for options."
                )
            }
        }
    }

    // The options that take a value, as `--option value` or `--option=value`.
    private val valueOptions = setOf(
        "--play-artist",
        "--play-playlist",
        "--search",
        "--settings-link",
        "--offline-mode"
    )

    /** Headless Linux is the case the missing window falls back to a terminal on. */
    private fun isHeadless(): Boolean {
        // os.name is read null-safely and compared in lower case.
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return "linux" in os &&
            System.getenv("DISPLAY").isNullOrBlank() &&
            System.getenv("WAYLAND_DISPLAY").isNullOrBlank()
    }

    fun run(action: Action.Terminal, pending: DeepLinkAction? = null): Int {
        // One account, one owner. This runs before the terminal is touched, so the message
        // lands under the shell prompt; a pending command is answered as unavailable.
        AppDirectories.migrateLayout()
        when (val lock = InstanceLock.acquire()) {
            is InstanceLock.LockState.AlreadyRunning -> {
                // With a command pending, the running instance is reported as unavailable. The
                // answer is one JSON line on stdout with that status's exit code, and the screen
                // is never started.
                pending?.let {
                    println(CommandHandler.unavailableResponse(it).toJson())
                    return RemoteReply.ReplyStatus.UNAVAILABLE.exitCode
                }
                // The pid may be unknown, and then the parenthesis is left out.
                val who = lock.pid?.let { " (pid $it)" }.orEmpty()
                System.err.println("RenleVo is already running on this account$who.")
                System.err.println("Close it first, or drive the running one with playerctl.")
                // Finding another instance is not an error when no command was given, so the exit
                // code is 0.
                return 0
            }
            InstanceLock.LockState.Acquired -> Unit
        }
        val theme = Theme.create(action.colors)
        // With SupervisorJob, one failing child does not cancel the others. cleanup() still
        // cancels them all.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val vm = DesktopViewModel(scope)
        // The terminal is created before output is redirected, so these messages still reach the
        // real stderr. The lock acquired above is released here because cleanup does not exist
        // yet.
        val screen = try {
            TerminalScreen(DefaultTerminalFactory().setForceTextTerminal(true).createTerminal())
        } catch (e: Throwable) {
            InstanceLock.release()
            System.err.println("RenleVo: there is no terminal here to draw on.")
            System.err.println("Run it from a terminal, or start the window with a display attached.")
            return 1
        }
        // Logs must not reach the terminal while the screen is up, so both streams go to a log.
        val outSwap = redirectOutToLog()
        val errLog = redirectErrToLog()
        // The shutdown hook is the last resort: a Ctrl+C or a crash must still leave the
        // user's shell in a usable state.
        val restore = Thread({ restoreScreen(screen) }, "renlevo-tui-restore")
        Runtime.getRuntime().addShutdownHook(restore)
        // The screen is stopped before the streams are put back, so whatever prints afterwards
        // lands on the real terminal. The lock is released last, once nothing of this instance is
        // left running.
        fun cleanup() {
            runCatching { Runtime.getRuntime().removeShutdownHook(restore) } // fails once the JVM is already shutting down
            runCatching { screen.stopScreen() } // unconditionally: every exit path must release the terminal
            runCatching { vm.outputs.close() }
            runCatching { vm.setActive(false) }
            runCatching { scope.cancel() }
            errLog?.restore()
            outSwap.restore()
            InstanceLock.release()
        }
        try {
            screen.startScreen()
            // A null position hides the cursor while the screen is up.
            screen.cursorPosition = null
            TuiController(vm, screen, theme, scope, action.animate, pending).run()
        } catch (e: Throwable) {
            cleanup()
            throw e
        }
        cleanup()
        return 0
    }

    /**
     * Redirects file descriptor 2 to the log, so what the JVM writes there directly lands in
     * the log too. Returns what is needed to put it back, or null on Windows or on failure.
     */
    private fun redirectErrToLog(): LogRedirect? {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        if ("windows" in os) return null // no fd-level redirect there
        // Any failure, including a negative fd from open, makes the whole redirect null. Only the
        // JVM-level streams are redirected then.
        return runCatching {
            val libc = Native.load("c", LibC::class.java)
            val log = AppDirectories.cacheDir().resolve("tui.log")
            Files.createDirectories(log.parent)
            // 420 is the octal mode 0644, written in decimal.
            val fd = libc.open(log.toString(), O_WRONLY or O_CREAT or O_APPEND, 420)
            check(fd >= 0) { "could not open the log" }
            // The saved copy of the original fd 2 is what LogRedirect.restore puts back. After
            // dup2, fd 2 refers to the log, so the opened fd is no longer needed.
            val saved = libc.dup(STDERR)
            libc.dup2(fd, STDERR)
            libc.close(fd)
            LogRedirect(libc, saved)
        }.getOrNull()
    }

    /**
     * Points standard output and standard error at the log and returns the real streams to
     * put back; when the log cannot be opened, the output is discarded.
     */
    private fun redirectOutToLog(): StreamSwap {
        val realOut = System.out
        val real = StreamSwap(realOut, System.err)
        val log = runCatching {
            val path = AppDirectories.cacheDir().resolve("tui.log")
            Files.createDirectories(path.parent)
            FileOutputStream(path.toFile(), false).close()
            PrintStream(FileOutputStream(path.toFile(), true), true, Charsets.UTF_8)
        }.getOrElse { PrintStream(OutputStream.nullOutputStream(), false, Charsets.UTF_8) }
        System.setOut(log)
        System.setErr(log)
        return real
    }

    private class StreamSwap(private val out: PrintStream, private val err: PrintStream) {
        fun restore() {
            // System.out is flushed first so text still buffered for the log is written before the
            // real streams return.
            val log = System.out
            runCatching { log.flush() }
            System.setOut(out)
            System.setErr(err)
            if (log !== out && log !== err) runCatching { log.close() }
        }
    }

    /** Puts the terminal back; run by the shutdown hook. */
    private fun restoreScreen(screen: Screen) {
        runCatching { screen.stopScreen() }
    }

    private interface LibC : Library {
        // `open` is variadic in C; the mode goes as a plain third int.
        fun open(path: String, flags: Int, mode: Int): Int
        fun dup(fd: Int): Int
        fun dup2(oldfd: Int, newfd: Int): Int
        fun close(fd: Int): Int
    }

    private class LogRedirect(private val libc: LibC, private val savedFd: Int) {
        fun restore() {
            // Failures are ignored, since this runs during cleanup.
            runCatching { libc.dup2(savedFd, STDERR); libc.close(savedFd) }
        }
    }

    private const val STDERR = 2
    private const val O_WRONLY = 1
    private const val O_CREAT = 64
    private const val O_APPEND = 1024

    private val USAGE = "RenleVo 1.0.95\n\n" +
        "  renlevo                 the window\n" +
        "  renlevo --tui           the terminal client\n" +
        "  renlevo --colors=MODE   truecolor, 256, 16 or mono (implies --tui)\n" +
        "  renlevo --no-anim       the terminal client without the connection\n" +
        "                           animation (also RENLEVO_TUI_NO_ANIM=1)\n" +
        "  renlevo --cast-scan     list the speakers and TVs on this network\n" +
        "  renlevo --current-track\n" +
        "                           the playing track of the running RenleVo as\n" +
        "                           one JSON line (exit 3 when nothing plays)\n" +
        "  renlevo --toggle-favorite\n" +
        "                           press the heart of the track the running\n" +
        "                           RenleVo is playing, as Ctrl+L does (exit 3\n" +
        "                           when nothing plays)\n" +
        "  renlevo --offline-mode on|off\n" +
        "                           turn Offline Mode on or off, as the switch\n" +
        "                           in Settings does\n" +
        "  renlevo --play-artist NAME\n" +
        "                           play an artist, newest album first\n" +
        "  renlevo --play-playlist NAME\n" +
        "                           play a playlist; add --shuffle to shuffle\n" +
        "                           either one instead\n" +
        "  renlevo --search QUERY  open Search on QUERY, with optional fields:\n" +
        "                           artist:\"Miles Davis\" album:blue genre:jazz\n" +
        "                           year:1965, year:1960-1969 or year:1960s\n" +
        "  renlevo --settings-link LINK\n" +
        "                           open \"Apply these settings?\" for a\n" +
        "                           renlevo://settings link (Share Settings);\n" +
        "                           the link on its own does the same\n" +
        "  renlevo --agent-skill   these commands as a skill file for an AI\n" +
        "                           assistant, in Markdown\n" +
        "  renlevo --no-frosted-glass\n" +
        "                           open an ordinary opaque window and turn\n" +
        "                           Frosted Glass off\n" +
        "  renlevo --help          this\n" +
        "  renlevo --version       the version\n\n" +
        "A command goes to the RenleVo already running on this desktop and\n" +
        "prints one JSON line. Exit codes: 0 done, 3 nothing matched, 4 more than\n" +
        "one matched (nothing played, the candidates are listed), 5 not signed in\n" +
        "or not reachable.\n\n" +
        "With none running, the command starts RenleVo and runs it once signed\n" +
        "in, and what it starts is THE WINDOW. Put --tui in front of it for the\n" +
        "terminal client instead, which is the same command in a terminal:\n\n" +
        "  renlevo --tui --search 'artist:\"Miles Davis\" year:1960s'\n" +
        "  renlevo -t --play-artist \"Miles Davis\" --shuffle\n\n" +
        "--toggle-favorite is the exception: a RenleVo that is not running\n" +
        "plays nothing, so it starts nothing and exits 3.\n\n" +
        "--offline-mode starts nothing either: with no RenleVo running it saves\n" +
        "the setting, and the next RenleVo starts in that mode.\n\n" +
        "The whole query is ONE argument, so quote it: a field left outside the\n" +
        "quotes is a word the launcher never sees.\n\n" +
        "The terminal client starts by itself when there is no display to open a\n" +
        "window on, which is what makes a headless machine usable. Press ? inside\n" +
        "it for the keys."
}
