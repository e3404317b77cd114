/*
 * Collects the cast manager's, jukebox's, player's and sessions' state flows so the popup
 * recomposes as each changes, starts a speaker scan on opening, and passes these values to
 * CastPicker together with view-model callbacks. Picking this computer also restores the Connect
 * selection, and picking the jukebox only toggles it when no source is set.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.desktop.scenes.CastPicker
import kotlinx.coroutines.launch

/**
 * The now-playing bar's output picker over the view model: this computer, the server's jukebox,
 * the speakers on the network (a scan at each opening, and those added by address), Connect's
 * other RenleVo instances, Listen Together and Send-To.
 */
@Composable
internal fun OutputPicker(vm: DesktopViewModel, onDismiss: () -> Unit) {
    val devices by vm.castManager.devices.collectAsState()
    val searching by vm.castManager.searching.collectAsState()
    val playingOn by vm.castManager.playingOn.collectAsState()
    val saved by vm.castManager.speakerStore.speakers.collectAsState()
    val jukebox by vm.jukebox.sourceIdFlow.collectAsState()
    // Only the radio field is read: hasServerOutputs is true just while a radio station plays.
    val playback by vm.player.state.collectAsState()
    // The same volume is shown as jukeboxGain and written back through setVolume, so the jukebox
    // slider moves the player's volume.
    val volume by vm.player.volume.collectAsState()
    val peers by vm.listenTogether.peers.collectAsState()
    val sendingTo by vm.sendingTo.collectAsState()
    val server by vm.serverConfig.collectAsState()
    // Tied to this composable, so a rescan still running is cancelled when the popup closes.
    val scope = rememberCoroutineScope()
    // The Unit key runs the scan once each time the popup enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.castManager.scan() }
    Popup(Alignment.BottomEnd, IntOffset(-16, -96), onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        CastPicker(
            devices, searching, playingOn, saved,
            onPick = vm::castTo,
            onPickLocal = {
                vm.playHere()
                vm.connectSession.restoreSelection()
            },
            jukeboxLabel = server?.baseUrl,
            jukeboxId = jukebox,
            jukeboxGain = volume,
            onPickJukebox = { if (!vm.jukebox.hasSource) vm.toggleJukebox() },
            onJukeboxVolume = vm.player::setVolume,
            hasServerOutputs = playback.radio != null,
            onRescan = { scope.launch { vm.castManager.scan() } },
            onAddAddress = vm.castManager::addAddress,
            onRename = { ref ->
                javax.swing.JOptionPane.showInputDialog(null, "Name", ref.publishedName)?.let { name ->
                    vm.castManager.speakerStore.addSpeaker(ref.udn, ref.publishedName, ref.descriptionUrl)
                    // The speaker is saved before renaming, so a scanned speaker not yet stored
                    // can take the name; cancelling the dialog returns null and saves nothing.
                    vm.castManager.speakerStore.renameSpeaker(ref.udn, name)
                }
            },
            onForget = { vm.castManager.speakerStore.removeSpeaker(it.udn) },
            onDismiss = onDismiss,
            sendTargets = peers,
            sendingTo = sendingTo,
            onSendTo = vm::sendTo,
            connectSession = vm.connectSession,
            listenTogether = vm.togetherSession,
        )
    }
}
