package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.rememberTrayState

import app.renlevo.android.model.PlaybackState
import app.renlevo.android.model.PlayPauseState
import app.renlevo.desktop.system.sni.StatusNotifierTray
import app.renlevo.desktop.system.sni.TrayActions
import app.renlevo.desktop.system.sni.TrayBackend
import app.renlevo.desktop.system.sni.TrayBackendChooser
import app.renlevo.desktop.system.sni.TrayMenu
import app.renlevo.desktop.system.sni.TrayRow
import app.renlevo.desktop.system.sni.TrayRowId
import app.renlevo.desktop.system.sni.TraySnapshot

import java.awt.SystemTray
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/**
 * System-tray icon and menu for the desktop host. [TrayBackendChooser] picks
 * between the native D-Bus StatusNotifierItem tray ([StatusNotifierTray]) and
 * Compose Desktop's AWT `Tray`. Both render the menu model built by [TrayMenu].
 */
@Composable
fun RenleVoTray(
    scope: ApplicationScope,
    controller: AppController,
    onOpen: () -> Unit,
    onQuit: () -> Unit,
) {
    // Any exception from the probe counts as unsupported.
    val awtSupported = remember {
        runCatching { SystemTray.isSupported() }.getOrDefault(false)
    }
    val isLinux = remember {
        (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT).contains("linux")
    }
    // A change to this setting restarts the host probe below, because it is one of the
    // produceState keys.
    val trayEnabled = controller.settings().state.collectAsState().value.showTrayIcon

    // Probe for a StatusNotifier host off the UI thread, only on Linux and
    // while the tray is enabled; null means the probe is still running.
    val hostPresent by produceState<Boolean?>(initialValue = if (isLinux) null else false,
            isLinux, trayEnabled) {
        if (isLinux && trayEnabled) {
            // Reset to pending each time the probe reruns, so a result from the previous key
            // values is not used while the new probe runs.
            value = null // pending
            value = withContext(Dispatchers.IO) { StatusNotifierTray.hostPresentHere() }
        } else {
            value = false
        }
    }
    val anySupported = TrayBackendChooser.anySupported(awtSupported, hostPresent)
    // Returns before any player state is collected when no tray would be shown.
    if (!TrayVisibility.shouldShow(trayEnabled, anySupported))
        return

    var requestOpen by remember { mutableStateOf(false) }

    val playerState = controller.player.state.collectAsState().value
    val track = playerState.currentTrack
    val isPlaying = playerState.isPlaying
    val radioStream = playerState.radio
    val playbackState = PlaybackState.create(
        track = track,
        isRadio = radioStream != null,
        fallbackTitle = radioStream?.stationName,
        radioSubtitle = radioStream?.nowPlayingTrack,
        radioFootnote = radioStream?.nowPlayingArtist,
    )
    val trayState = PlayPauseState.resolve(playerState.hasPlayableItem, isPlaying, playerState.reachedEndOfQueue)
    val trackTitle = if (playbackState is PlaybackState.Radio)
        // With no ICY title, the station name is shown instead.
        playbackState.title ?: radioStream?.stationName
    else
        track?.title
    val tooltip = TrayMenu.tooltip(trayState, trackTitle)
    val menuRows = if (playbackState is PlaybackState.Radio)
        TrayMenu.radioRows(playbackState.title, playbackState.subtitle, playbackState.footnote)
    else
        TrayMenu.rows(track?.let { TrayMenu.trackLine(it.title, it.artist) }, isPlaying)

    val currentOnOpen by rememberUpdatedState(onOpen)
    val currentOnQuit by rememberUpdatedState(onQuit)

    // Rebuild backend actions only when the controller changes.
    val actions = remember(controller) {
        // Calls go through the rememberUpdatedState values, so this object, keyed only on
        // controller, still invokes the latest onOpen and onQuit.
        object : TrayActions {
            override fun previous() { controller.player.previous() }
            override fun playPause() { controller.player.playPause() }
            override fun next() { controller.player.next() }
            override fun stop() { controller.player.stop() }
            override fun openWindow() { currentOnOpen() }
            override fun quit() { currentOnQuit() }
        }
    }

    val backend = TrayBackendChooser.choose(isLinux, hostPresent, requestOpen, awtSupported)

    when (backend) {
        // The host probe hasn't finished yet (or no backend is usable): render no tray.
        TrayBackend.PENDING -> Unit
        TrayBackend.NONE -> Unit
        TrayBackend.SNI -> RenleVoSniTray(
            TraySnapshot(menuRows, tooltip),
            actions,
            onOpen = { requestOpen = true },
        )
        TrayBackend.AWT -> RenleVoAwtTray(
            scope = scope,
            rows = menuRows,
            tooltip = tooltip,
            actions = actions,
            onOpen = onOpen,
        )
    }
}

/**
 * The native D-Bus StatusNotifierItem tray. The tray is created once and kept
 * across recompositions; a separate effect pushes each new [TraySnapshot] to the
 * live tray via [StatusNotifierTray.update]. If the tray can't be started,
 * [onOpen] is invoked.
 */
@Composable
private fun RenleVoSniTray(
    snapshot: TraySnapshot,
    actions: TrayActions,
    onOpen: () -> Unit,
) {
    // Latest snapshot, read when the tray starts without restarting the effect.
    val currentSnapshot by rememberUpdatedState(snapshot)

    // The live tray, shared so later snapshots are pushed to `update`.
    val trayRef = remember { mutableStateOf<StatusNotifierTray?>(null) }

    // Create the tray once (keyed on `Unit`) and keep it until the effect is
    // cancelled. Startup runs on IO; closing runs on a daemon thread.
    LaunchedEffect(Unit) {
        // The started tray is held here as well as in trayRef, so the finally block can still
        // close it if cancellation arrives before trayRef is set. getAndSet(null) makes sure close
        // is scheduled at most once.
        val holder = AtomicReference<StatusNotifierTray?>(null)
        try {
            withContext(Dispatchers.IO) {
                // Hands SwingUtilities.invokeLater to the tray, so the work it posts runs on the
                // AWT event thread.
                holder.set(StatusNotifierTray.start(actions, currentSnapshot) { SwingUtilities.invokeLater(it) })
            }
            val started = holder.get()
            if (started != null) {
                trayRef.value = started
                awaitCancellation() // keep the tray alive while the app runs
            }
            // awaitCancellation never returns normally, so this line only runs when start returned
            // null; onOpen here sets requestOpen, which is fed back into
            // TrayBackendChooser.choose.
            onOpen() // start failed: no tray
        } finally {
            // Clearing trayRef restarts the snapshot effect with null, so no further update
            // reaches a tray that is being closed.
            trayRef.value = null
            holder.getAndSet(null)?.let { tray ->
                // Closing may block, so it runs on a daemon thread.
                Thread({ tray.close() }, "renlevo-sni-close").apply {
                    // Daemon, so a close that never finishes does not keep the JVM from exiting.
                    isDaemon = true
                }.start()
            }
        }
    }

    // Push each new snapshot to the live tray.
    LaunchedEffect(trayRef.value, snapshot) {
        trayRef.value?.let { tray ->
            withContext(Dispatchers.IO) { tray.update(snapshot) }
        }
    }
}

@Composable
private fun RenleVoAwtTray(
    scope: ApplicationScope,
    rows: List<TrayRow>,
    tooltip: String,
    actions: TrayActions,
    onOpen: () -> Unit,
) {
    val state = rememberTrayState()
    scope.Tray(
        icon = painterResource("renlevo-logo.png"),
        state = state,
        tooltip = tooltip,
        menu = { buildAwtMenu(rows, onOpen, actions) },
        onAction = onOpen,
    )
}

@Composable
private fun MenuScope.buildAwtMenu(rows: List<TrayRow>, onOpen: () -> Unit, actions: TrayActions) {
    rows.forEach { row ->
        when {
            row is TrayRow.Separator -> Separator()
            // The open row goes straight to onOpen and skips TrayMenu.perform.
            row is TrayRow.Item && row.id == TrayRowId.OPEN ->
                Item(row.label, onClick = onOpen)
            row is TrayRow.Item -> {
                val clickRow = row
                // Remembered per row so the click handler stays stable.
                val onClick = remember(clickRow, rows, actions) {
                    { performRowAction(clickRow, rows, actions) }
                }
                Item(row.label, enabled = row.enabled, onClick = onClick)
            }
        }
    }
}

private fun performRowAction(row: TrayRow, rows: List<TrayRow>, actions: TrayActions) {
    // Only called from the Item branch, so the cast holds.
    TrayMenu.perform((row as TrayRow.Item).id, rows, actions)
}
