/*
 * Shows the command palette as a focusable popup and carries out the command the user picks.
 * CommandPaletteHost collects the settings, playback and AutoMix states, so the command list is
 * rebuilt when any of them changes. Each selection goes to runCommand with the same view model and
 * actions. runCommand sends tabs to navigation, seed choices to the view model, and player
 * commands either to PlayerActions or straight to the player. resizeActions saves the chosen text
 * size through the settings store, using 100 when the step gives null.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.launch
import app.renlevo.desktop.scenes.Action
import app.renlevo.desktop.scenes.CommandBuilder
import app.renlevo.desktop.scenes.CommandPalette
import app.renlevo.desktop.scenes.PaletteAction
import app.renlevo.desktop.scenes.seedSourceLabel

/** The command palette (Ctrl+K) over the window: [CommandBuilder]'s commands, each run through [actions]. */
@Composable
internal fun CommandPaletteHost(vm: DesktopViewModel, actions: PlayerActions, backEnabled: Boolean, onDismiss: () -> Unit) {
    val settings by vm.settingsStore.state.collectAsState()
    val playback by vm.player.state.collectAsState()
    val autoMix by vm.autoMix.enabled.collectAsState()
    // A current track counts as playing, and only then are the favorite, stop and seek commands
    // enabled.
    val playing = playback.currentTrack != null
    val commands = CommandBuilder.buildCommands(
        autoMixSource = if (autoMix) seedSourceLabel(settings.autoMixSource) else null,
        backEnabled = backEnabled,
        favoriteEnabled = playing,
        stopEnabled = playing,
        bitrate = settings.textSizePercent,
        sourcePreference = settings.autoMixSource,
        seekEnabled = playing,
    )
    // focusable = true lets the popup take keyboard input, and a dismiss request calls the
    // caller's onDismiss.
    Popup(onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        CommandPalette(commands, onSelect = { runCommand(vm, it, actions) }, onDismiss = onDismiss)
    }
}

/** Carries out a palette command: a tab, an AutoMix seed, or a player action. */
internal fun runCommand(vm: DesktopViewModel, action: Action, actions: PlayerActions) {
    // A Run action that is not listed below falls to the last branch, which rates the current
    // track only when that action carries a rating.
    when (action) {
        is Action.Go -> actions.goTo(action.destination)
        is Action.SetAutoMixSeed -> vm.setAutoMixSource(action.source)
        is Action.Run -> when (val run = action.action) {
            PaletteAction.PLAY_PAUSE -> actions.togglePlayPause()
            PaletteAction.NEXT -> actions.next()
            PaletteAction.PREVIOUS -> actions.previous()
            // Actions called with ?. do nothing when the host supplies no handler for them.
            PaletteAction.STOP -> actions.stop?.invoke()
            // Volume moves in steps of 0.1 and is held within 0 to 1; for example, 0.95 goes up to
            // 1.0, not 1.05.
            PaletteAction.VOLUME_UP -> vm.player.setVolume((vm.player.volume.value + 0.1f).coerceAtMost(1f))
            PaletteAction.VOLUME_DOWN -> vm.player.setVolume((vm.player.volume.value - 0.1f).coerceAtLeast(0f))
            // Seeking moves 10,000 ms from the live position; for example, at 4,000 ms a forward
            // seek goes to 14,000.
            PaletteAction.SEEK_FORWARD -> vm.player.seekTo(vm.player.livePositionMs() + 10_000)
            PaletteAction.SEEK_BACKWARD -> vm.player.seekTo(vm.player.livePositionMs() - 10_000)
            PaletteAction.TOGGLE_SHUFFLE -> actions.toggleShuffle()
            PaletteAction.CYCLE_REPEAT -> actions.cycleRepeat()
            PaletteAction.TOGGLE_AUTOMIX -> actions.toggleAutoMix?.invoke()
            PaletteAction.TOGGLE_MINI_PLAYER -> actions.toggleMiniPlayer?.invoke()
            PaletteAction.REFRESH -> actions.refresh?.invoke()
            PaletteAction.BIGGER_TEXT -> actions.biggerText?.invoke()
            PaletteAction.SMALLER_TEXT -> actions.smallerText?.invoke()
            PaletteAction.ACTUAL_SIZE -> actions.actualSizeText?.invoke()
            PaletteAction.BACK -> actions.back?.invoke()
            PaletteAction.LOVE -> actions.loveCurrent?.invoke()
            else -> run.rating?.let { actions.rateCurrent?.invoke(it) }
        }
    }
}

/** The text size steps (BitrateLadder's percents) from the current size, for the shortcuts and the palette. */
internal fun resizeActions(vm: DesktopViewModel): ResizeActions =
    ResizeActions.create(vm.settingsStore.state.value.textSizePercent) { percent ->
        vm.scope.launch { vm.settingsStore.update { it.copy(textSizePercent = percent ?: 100) } }
    }
