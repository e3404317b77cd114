/*
 * Tests the desktop's D-Bus integrations against a private session bus started once for the whole
 * class. It covers the tray, the screen saver, logind, NetworkManager, the GNOME search provider,
 * the remote-control channel and MPRIS. The tests publish their own objects under well-known
 * service names on a separate host connection, so the app's side talks to them as it would to the
 * real services. Calls into the app come from separate dbus-send and gdbus processes whose
 * environment points at the same bus. The startBus hook must run before any test and stopBus after
 * all of them, so dbus-daemon, dbus-send, gdbus and systemd-logind have to be installed.
 */
package app.renlevo.desktop.system

import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.Album
import app.renlevo.android.model.RemoteReply
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.SearchIndexBuilder
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppController
import app.renlevo.desktop.CloseBehaviorResolver
import app.renlevo.desktop.WindowCloseAction
import app.renlevo.desktop.MprisCommandHandler
import app.renlevo.desktop.buildPlayerState
import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.player.VlcPlayer
import app.renlevo.desktop.player.sineWav
import app.renlevo.desktop.system.sni.StatusNotifierNames
import app.renlevo.desktop.system.sni.StatusNotifierTray
import app.renlevo.desktop.system.sni.StatusNotifierWatcherInterface
import app.renlevo.desktop.system.sni.TrayActions
import app.renlevo.desktop.system.sni.TrayMenu
import app.renlevo.desktop.system.sni.TraySnapshot
import app.renlevo.desktop.data.MeteredMonitor
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Remote commands and MPRIS on a private session bus (Debian's dbus-daemon), as a second process sees them. */
class SessionBusTest {
    companion object {
        private lateinit var daemon: Process
        private lateinit var address: String

        @BeforeAll @JvmStatic
        fun startBus() {
            // --nofork keeps the daemon as this JVM's child so destroy() ends it.
            // --print-address=1 writes the bus address to standard output.
            daemon = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").start()
            // The first line the daemon prints is taken as its address.
            address = daemon.inputStream.bufferedReader().readLine()
            // A JVM cannot change its own environment, so the address is set as a system property.
            // Spawned clients receive it through their environment instead.
            System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
        }

        @AfterAll @JvmStatic
        fun stopBus() {
            System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
            daemon.destroy()
        }
    }

    /**
     * The function returns dbus-send's exit code. With --print-reply the client waits for the
     * reply, so 0 means the call on the renlevo MPRIS name succeeded.
     */
    private fun dbusSend(vararg args: String): Int {
        val p = ProcessBuilder(listOf("dbus-send", "--session", "--print-reply", "--dest=org.mpris.MediaPlayer2.renlevo") + args)
        p.environment()["DBUS_SESSION_BUS_ADDRESS"] = address
        // Inside run the receiver is the Process, so this waitFor is Process.waitFor and not the
        // polling helper below. If the client is still running after 10 s, exitValue throws and
        // the test fails.
        return p.start().run { waitFor(10, TimeUnit.SECONDS); exitValue() }
    }

    /**
     * The helper polls every 50 ms for up to 15 s. On timeout it fails with the given description.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting until $what")
            Thread.sleep(50)
        }
    }

    /**
     * The function calls a method on the desktop search provider's bus name and object path and
     * returns gdbus's printed reply.
     */
    private fun gdbus(vararg args: String): String {
        val p = ProcessBuilder(listOf("gdbus", "call", "--session", "--dest", DesktopSearchProvider.BUS_NAME,
            "--object-path", DesktopSearchProvider.OBJECT_PATH, "--method") + args)
        p.environment()["DBUS_SESSION_BUS_ADDRESS"] = address
        return p.start().run { waitFor(10, TimeUnit.SECONDS); inputStream.bufferedReader().readText() }
    }

    private fun call(dest: String, path: String, method: String, vararg args: String): String {
        // The "--" ends gdbus's own options, so arguments such as "-1" are passed to the method
        // instead of being read as flags.
        val p = ProcessBuilder(listOf("gdbus", "call", "--session", "--dest", dest, "--object-path", path, "--method", method, "--") + args)
        p.environment()["DBUS_SESSION_BUS_ADDRESS"] = address
        return p.start().run { waitFor(10, TimeUnit.SECONDS); inputStream.bufferedReader().readText() }
    }

    @Test
    fun theTrayItemRegistersWithTheWatcherAndItsMenuDrivesThePlayer() {
        val registered = mutableListOf<String>()
        val done = mutableListOf<String>()
        // A non-shared connection is used so that the bus names claimed here belong to this host
        // alone and vanish when it closes.
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { host ->
            host.exportObject("/StatusNotifierWatcher", object : StatusNotifierWatcherInterface {
                override fun getObjectPath() = "/StatusNotifierWatcher"
                override fun RegisterStatusNotifierItem(service: String) { registered += service }
            })
            // Claiming the watcher name routes the tray's registration call into registered.
            host.requestBusName("org.kde.StatusNotifierWatcher")
            val actions = object : TrayActions {
                override fun previous() { done += "previous" }
                override fun playPause() { done += "playPause" }
                override fun next() { done += "next" }
                override fun openWindow() { done += "open" }
                override fun quit() { done += "quit" }
            }
            // isPlaying = true is why the menu is expected to offer "Pause" rather than "Play".
            val snapshot = TraySnapshot(TrayMenu.rows(TrayMenu.trackLine("Blue Tone", "Miles"), isPlaying = true), "RenleVo")
            val connection = DBusConnectionBuilder.forSessionBus().withShared(false).build()
            // 4242 is the number from which the tray's bus name is built. Runnable::run makes each
            // tray action run on the thread that handles the D-Bus call.
            val tray = StatusNotifierTray.startOn(connection, 4242, actions, snapshot, "", emptyList(), Runnable::run)!!
            tray.use {
                val name = StatusNotifierNames.itemBusName(4242)
                // Exactly one registration is expected, carrying the name derived from 4242.
                assertEquals(listOf(name), registered)
                // GetLayout from the root (0) with unlimited depth (-1) returns every menu row,
                // with all properties since the list is empty.
                val layout = call(name, "/MenuBar", "com.canonical.dbusmenu.GetLayout", "0", "-1", "[]")
                assertTrue(listOf("Blue Tone - Miles", "Pause", "Next", "Open RenleVo", "Quit").all { it in layout }, layout)
                // A click on Pause (row 4), then the icon's left click.
                call(name, "/MenuBar", "com.canonical.dbusmenu.Event", "4", "clicked", "<0>", "0")
                call(name, "/StatusNotifierItem", "org.kde.StatusNotifierItem.Activate", "0", "0")
                // The exact list also checks that the two clicks arrive in the order they were
                // sent and that nothing else fired.
                waitFor("the clicks are handed on") { done == listOf("playPause", "open") }
            }
        }
    }

    @Test
    fun theScreenSaverIsHeldOnceWhilePlayingAndLetGoAfter() {
        val calls = mutableListOf<String>()
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { host ->
            host.exportObject("/org/freedesktop/ScreenSaver", object : FreedesktopScreenSaver {
                override fun getObjectPath() = "/org/freedesktop/ScreenSaver"
                // The fixed cookie 7 lets the test check that UnInhibit gets back the same cookie
                // Inhibit returned.
                override fun Inhibit(applicationName: String, reason: String) = UInt32(7).also { calls += "Inhibit $applicationName: $reason" }
                override fun UnInhibit(cookie: UInt32) { calls += "UnInhibit $cookie" }
            })
            host.requestBusName("org.freedesktop.ScreenSaver")
            val inhibitor = ScreenSaverInhibitor()
            inhibitor.setInhibited(true)
            // A second request while already inhibited must not call Inhibit again.
            inhibitor.setInhibited(true)
            inhibitor.setInhibited(false)
            // close() after the release must not send a second UnInhibit.
            inhibitor.close()
            assertEquals(listOf("Inhibit RenleVo: Music is playing", "UnInhibit 7"), calls)
        }
    }

    @Test
    fun logindHoldsTheIdleLockWhilePlayingUntilItStops() {
        // Debian's systemd-logind, with this private bus as its system bus.
        val logind = ProcessBuilder("/lib/systemd/systemd-logind").apply { environment()["DBUS_SYSTEM_BUS_ADDRESS"] = address }.start()
        // ListInhibitors is asked over the private bus, which logind is using as its system bus.
        val inhibitors = { call("org.freedesktop.login1", "/org/freedesktop/login1", "org.freedesktop.login1.Manager.ListInhibitors") }
        try {
            // A reply starting with "(" is a tuple from a running logind, not a gdbus error.
            waitFor("logind answers") { inhibitors().startsWith("(") }
            // The hold connects to the private bus address rather than the machine's real system
            // bus.
            val guard = PlaybackSleepGuard(LogindIdleHold({ LogindIdleHold.inhibitOverSystemBus(address) }))
            guard.update(true)
            assertTrue(guard.isHolding())
            // The expected inhibitor record carries this JVM's own pid, which ties the lock to
            // this process.
            val lock = "('idle', 'RenleVo', 'Playing music', 'block', uint32 0, uint32 ${ProcessHandle.current().pid()})"
            assertTrue(lock in inhibitors(), inhibitors())
            guard.update(false)
            // The lock is released asynchronously, so its disappearance is polled rather than
            // checked once.
            waitFor("the lock is let go") { lock !in inhibitors() }
        } finally {
            logind.destroy()
        }
    }

    @Test
    fun theMeteredWatchFollowsNetworkManager() {
        // The map backs both Get and GetAll, so changing an entry changes what every later reading
        // sees.
        val values = mutableMapOf<String, Any>("State" to UInt32(70), "Metered" to UInt32(4))
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { host ->
            host.exportObject("/org/freedesktop/NetworkManager", object : Properties {
                override fun getObjectPath() = "/org/freedesktop/NetworkManager"
                @Suppress("UNCHECKED_CAST")
                override fun <A : Any?> Get(interfaceName: String, propertyName: String) = values.getValue(propertyName) as A
                override fun <A : Any?> Set(interfaceName: String, propertyName: String, value: A) {}
                override fun GetAll(interfaceName: String) = values.mapValues { Variant(it.value) }
            })
            host.requestBusName("org.freedesktop.NetworkManager")
            // The system-bus factory opens a connection to the private session bus, so the monitor
            // reads the properties exported here.
            val monitor = MeteredMonitor("Linux", { true }, systemBus = { DBusConnectionBuilder.forSessionBus().withShared(false).build() })
            // With the initial values, the first check returns true.
            assertTrue(runBlocking { monitor.checkMetered(10_000) })
            // The link turns metered (NM_METERED_YES).
            values["Metered"] = UInt32(1)
            // Sent until heard: the watch subscribes just after its first reading.
            val changed = Properties.PropertiesChanged("/org/freedesktop/NetworkManager", "org.freedesktop.NetworkManager", mapOf("Metered" to Variant(UInt32(1))), emptyList())
            // The loop passes once the monitor's state no longer allows downloads.
            waitFor("the watch reads the metered link") { host.sendMessage(changed); !monitor.state.value.allowsDownloads() }
            // A fresh check now returns false, matching the metered value.
            assertFalse(runBlocking { monitor.checkMetered() })
        }
    }

    @Test
    fun theDesktopSearchFindsAlbumsAndHandsOnTheOneChosen() {
        // A temporary data home keeps the provider's files out of the user's real directories. It
        // holds a desktop entry for the app.
        val dataHome = Files.createTempDirectory("renlevo-search")
        Files.createDirectories(dataHome.resolve("applications"))
        Files.writeString(dataHome.resolve("applications/renlevo.desktop"), "[Desktop Entry]\nName=RenleVo\n")
        val albums = listOf(Album("a1", "Low Tide", "The Sine Waves"), Album("a2", "Blue Triangle", "Café Ørsted"))
        val chosen = mutableListOf<String>()
        // Activation records "kind id". The third callback does nothing here.
        val provider = DesktopSearchProvider({ SearchIndexBuilder.buildAlbumEntries(albums) }, { kind, id -> chosen += "$kind $id" }, {}, dataHome)
        assertTrue(provider.start())
        try {
            val found = gdbus("org.gnome.Shell.SearchProvider2.GetInitialResultSet", "['tide']")
            // Only "Low Tide" matches "tide", so a2 must be missing from the result set.
            assertTrue("renlevo://album/a1" in found && "a2" !in found, found)
            // The arguments are the result id, the search terms and a timestamp of 0.
            gdbus("org.gnome.Shell.SearchProvider2.ActivateResult", "renlevo://album/a1", "['tide']", "0")
            waitFor("the chosen album is handed on") { chosen == listOf("ALBUM a1") }
        } finally {
            provider.stop()
        }
        // After stop, no provider file may remain under the temporary data home.
        assertTrue(Files.notExists(dataHome.resolve("gnome-shell/search-providers/${DesktopSearchProvider.PROVIDER_FILE_NAME}")))
    }

    @Test
    fun theViewModelAnswersRemoteCommandsWhileItRunsAndNoneAnswersOnceItStops() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        // No saved sign-in: this run signs in nowhere, and leaves nothing behind for later tests.
        runBlocking { app.serverConfigStore.deleteServerConfig() }
        app.start()
        try {
            var reply: String? = null
            // The client is retried until the controller's listener is up. Each reply is kept so
            // the last non-null one can be inspected.
            waitFor("the view model answers on the bus") { RemoteControlClient.send(DeepLinkAction.ToggleFavorite.toUrl()).also { reply = it } != null }
            val json = reply!!
            // Toggling a favourite with nothing playing yields exit code 3 and a message saying
            // so.
            assertEquals(3, RemoteReply.exitCodeOf(json), json)
            assertTrue("Nothing is playing" in json, json)
        } finally {
            // Deactivating and cancelling the scope should take the listener down with the
            // controller.
            app.setActive(false)
            scope.cancel()
        }
        // A null reply means nothing is listening any more.
        assertNull(RemoteControlClient.send(DeepLinkAction.ToggleFavorite.toUrl()))
    }

    @Test
    fun mprisDrivesThePlayerGivesItsCurrentTrackAndRaisesItsWindow() {
        // Two 3-second tones give Next a second track to move to while the first is still playing.
        val files = mapOf("a" to sineWav(3.0), "b" to sineWav(3.0))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = PlayerController(
            scope,
            streamUrlFor = { "file://" + files.getValue(it.id).absolutePath },
            engineFactory = { VlcPlayer.create().apply { setOutput("adummy", null) } },
        ).also(heldForTheRun::add)
        // The queue is loaded paused, so only the MPRIS Play call can start it.
        player.setQueue(listOf(Track("a", "First", artist = "Miles"), Track("b", "Blue Tone", artist = "Miles")), play = false)
        // The lambda builds a fresh snapshot on each call. MPRIS only sees a new state when update
        // is called with one.
        val state = { player.state.value.buildPlayerState({ null }, labelPositions = false, compilationId = null, squareCover = false) }
        try {
            var raised = 0
            MprisDBusService(MprisCommandHandler(player, {}, { raised++ }, null), MprisIdentity(), state()).use { mpris ->
                assertEquals(0, dbusSend("/org/mpris/MediaPlayer2", "org.mpris.MediaPlayer2.Player.Play"))
                waitFor("it plays") { player.state.value.isPlaying }
                assertEquals(0, dbusSend("/org/mpris/MediaPlayer2", "org.mpris.MediaPlayer2.Player.Next"))
                waitFor("the second track plays") { player.state.value.index == 1 && player.state.value.isPlaying }
                // The state is pushed after Next so the current-track query reads track "b", not
                // "a".
                mpris.update(state())
                val out = ByteArrayOutputStream()
                val stdout = System.out
                // Standard output is captured because CurrentTrackCommand prints its JSON there.
                // It is restored in finally even if the command throws.
                System.setOut(PrintStream(out, true))
                val code = try { CurrentTrackCommand.run() } finally { System.setOut(stdout) }
                assertEquals(0, code)
                assertTrue("\"trackId\":\"b\"" in out.toString() && "Blue Tone" in out.toString(), out.toString())
                // A second start raises this instance's window.
                assertTrue(MprisRaise.raiseRunningWindow())
                waitFor("the window is raised") { raised == 1 }
            }
            // Once the service is closed, no instance answers, so the command reports
            // NOTHING_PLAYING.
            assertEquals(CurrentTrackCommand.NOTHING_PLAYING, CurrentTrackCommand.run())
        } finally {
            player.stopPlayback()
            scope.cancel()
        }
    }

    @Test
    fun mprisReadsTheVolumeTellsStopFromPauseWrapsNextUnderRepeatAllAndTheCloseButtonKeepsAWayBack() {
        val files = mapOf("a" to sineWav(3.0), "b" to sineWav(3.0))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = PlayerController(
            scope,
            streamUrlFor = { "file://" + files.getValue(it.id).absolutePath },
            engineFactory = { VlcPlayer.create().apply { setOutput("adummy", null) } },
        ).also(heldForTheRun::add)
        player.setQueue(listOf(Track("a", "First"), Track("b", "Second")), play = false)
        // This state also passes the player's volume, so the exported Volume property follows it.
        val state = { player.state.value.buildPlayerState({ null }, false, null, false, player.volume.value) }
        val mprisPath = "/org/mpris/MediaPlayer2"
        // The property is read through the standard Properties.Get on the MPRIS player interface.
        fun property(name: String) = call("org.mpris.MediaPlayer2.renlevo", mprisPath, "org.freedesktop.DBus.Properties.Get", "org.mpris.MediaPlayer2.Player", name)
        fun send(method: String) = assertEquals(0, dbusSend(mprisPath, "org.mpris.MediaPlayer2.Player.$method"))
        try {
            Mpris.start(MprisCommandHandler(player, {}, {}, null), initialState = state()).use { mpris ->
                assertEquals(0, dbusSend(mprisPath, "org.freedesktop.DBus.Properties.Set", "string:org.mpris.MediaPlayer2.Player", "string:Volume", "variant:double:0.4"))
                // The float comparison is exact, so the double 0.4 sent over the bus must arrive
                // as 0.4f.
                waitFor("the volume is set") { player.volume.value == 0.4f }
                mpris.update(state())
                // gdbus prints a variant as <value>, hence the "<0.4" check.
                assertTrue("<0.4" in property("Volume"), property("Volume"))
                send("Play")
                waitFor("it plays") { player.state.value.isPlaying }
                send("Stop")
                waitFor("it stops") { !player.state.value.isPlaying }
                mpris.update(state())
                // After Stop, the exported status must be "Stopped", not "Paused".
                assertTrue("Stopped" in property("PlaybackStatus"), property("PlaybackStatus"))
                // The MPRIS loop status "Playlist" must switch the player to RepeatMode.ALL.
                assertEquals(0, dbusSend(mprisPath, "org.freedesktop.DBus.Properties.Set", "string:org.mpris.MediaPlayer2.Player", "string:LoopStatus", "variant:string:Playlist"))
                waitFor("repeat all is on") { player.state.value.repeatMode == RepeatMode.ALL }
                // The state is pushed after each change so that the exported properties keep
                // matching the player between commands.
                mpris.update(state())
                send("Next")
                waitFor("the last song plays") { player.state.value.index == 1 && player.state.value.isPlaying }
                mpris.update(state())
                send("Next")
                // At the last index under repeat all, Next wraps to index 0 instead of stopping.
                waitFor("Next wraps to the first song") { player.state.value.index == 0 && player.state.value.isPlaying }
                // With MPRIS exported but no tray on this bus, closing the window minimises it rather than hiding it.
                assertEquals(WindowCloseAction.MINIMIZE, CloseBehaviorResolver.resolveCloseAction())
            }
        } finally {
            player.stopPlayback()
            scope.cancel()
        }
    }
}
