package app.renlevo.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.remember
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.rockbox.RockboxSyncActivity
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.SyncState
import app.renlevo.desktop.scenes.RockboxAutoSyncApprovalPrompt
import app.renlevo.desktop.scenes.RockboxDeviceScene
import app.renlevo.desktop.scenes.RockboxDonationPrompt
import androidx.compose.foundation.layout.Box
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sidebar's entry for a Rockbox player: shown while one is mounted. A press on a player not
 * picked before picks it (it is then adopted by its name from then on) and opens its page.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RockboxSidebarEntry(vm: DesktopViewModel, open: MutableState<Boolean>) {
    val device by vm.rockboxMonitor.selectedState.collectAsState()
    val mounts by vm.rockboxMonitor.mountsState.collectAsState()
    val unpicked = mounts.firstOrNull { RockboxDevice.detect(it) != null }
    val name = device?.name ?: unpicked?.let { RockboxDevice.detect(it)?.name } ?: return
    val colors = DesktopThemeColors.current
    // A song row dragged onto the player ("nb.track:<id>", or "nb.track:<id>,<id>…" for a selection: rockboxDragSource)
    // is sent to it: the window's drop target hands the dropped text to the session this row opens while hovered.
    val dropTarget = remember(vm) {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent) = false
            override fun onEntered(event: DragAndDropEvent) = TextSessionRegistry.register(this, { text ->
                val id = text.lineSequence().first().removePrefix("nb.track:").takeIf { text.startsWith("nb.track:") }
                if (id != null) {
                    vm.rockboxMonitor.selectedState.value ?: vm.rockboxMonitor.mountsState.value.firstOrNull { RockboxDevice.detect(it) != null }?.let(vm.rockboxMonitor::select)
                    vm.sendToRockbox(BrowseTarget.Tracks(id.split(",")))
                }
                id != null
            }, {})
            override fun onExited(event: DragAndDropEvent) = TextSessionRegistry.unregister(this)
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Dimens.small)
            .dragAndDropTarget(shouldStartDragAndDrop = { true }, target = dropTarget)
            .clip(RoundedCornerShape(AppShapes.row))
            .background(if (open.value) colors.focused else Color.Transparent)
            .desktopClickable {
                if (device == null) unpicked?.let(vm.rockboxMonitor::select)
                open.value = true
            }
            .padding(horizontal = Dimens.small, vertical = 6.dp)
            .withContentDescription(name),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Storage, null, tint = if (open.value) colors.accentSolid else colors.textSecondary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(Dimens.small))
        Text(name, color = if (open.value) colors.textPrimary else colors.textSecondary, style = AppTypography.body, maxLines = 1)
    }
}

/** The page of the picked Rockbox player, its actions joined to the view model; [onBack] closes it. */
@Composable
internal fun RockboxSceneContent(vm: DesktopViewModel, onBack: () -> Unit) {
    val device by vm.rockboxMonitor.selectedState.collectAsState()
    val settings by vm.settingsStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    val api = vm.currentApi
    val activity by vm.rockboxActivity.collectAsState()
    val sending by vm.rockboxSender.state.collectAsState()
    val auto by vm.rockboxSync.state.collectAsState()
    Box {
    RockboxDeviceScene(
        device = device,
        onEject = {
            // The page goes only once the player is ejected; else gio's message says why not.
            device?.let { d ->
                scope.launch {
                    val failed = withContext(Dispatchers.IO) { RockboxStopper(d).runSuspend() }
                    if (failed != null) return@launch vm.toasts.show(failed, Icons.Filled.Warning)
                    vm.rockboxMonitor.deselect()
                    onBack()
                }
            } ?: onBack()
        },
        api = api,
        settings = settings,
        onSettingsChange = { update -> scope.launch { vm.settingsStore.update(update.apply) } },
        onRefresh = onBack,
        onSyncComplete = { tracks, index -> vm.playTracks(tracks, index) },
        onRatings = api?.let { a -> { id: String, stars: Int -> a.setRating(id, stars) } },
        sync = activity,
        syncText = sending?.let { "${it.sourceLabel}: ${it.sent} sent, ${it.skipped} skipped, ${it.failed} failed of ${it.total}" + if (it.finished) "" else " (${it.currentTitle.orEmpty()})" },
        syncText2 = sending?.errorMessage,
        syncMessages = sending?.issues.orEmpty().map { "${it.title}: ${it.reason}" },
        autoReport = (auto as? SyncState.Done)?.report,
        engine = vm.rockboxSync,
        serverUrl = vm.serverConfigState.value?.baseUrl,
        serverUsername = vm.serverConfigState.value?.username,
        onSyncActivity = { vm.rockboxActivity.value = it },
    )
    // Shown over the player's page until "Connect my player" is pressed once.
    if (!settings.rockboxDonationShown) {
        RockboxDonationPrompt(
            onOpenUrl = { url -> runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url)) } },
            onConnect = { scope.launch { vm.settingsStore.update { it.copy(rockboxDonationShown = true) } } },
        )
    }
    }
}

/** The auto-sync's question for a player filled from another server, over the window. */
@Composable
internal fun RockboxAutoSyncAsk(vm: DesktopViewModel) {
    val state by vm.rockboxSync.state.collectAsState()
    // Taken before the question goes, so the sync that the answer starts outlives it.
    val scope = rememberCoroutineScope()
    val progress = remember { androidx.compose.runtime.mutableStateOf(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.READING_LIBRARY)) }
    val ask = state as? SyncState.Ask ?: return
    RockboxAutoSyncApprovalPrompt(
        serverHost = ask.host,
        playerName = ask.device.name,
        onSync = { scope.launch { RockboxAskResponder(vm.rockboxSync, ask.device, true, vm, progress)(this) } },
        onNotThisPlayer = { scope.launch { RockboxAskResponder(vm.rockboxSync, ask.device, false, vm, progress)(this) } },
        onDismiss = vm.rockboxSync::clearError,
    )
}

/** The auto-sync's request as the settings and the sign-in stand when it runs; its progress goes to the device page and to [state]. */
internal fun buildSyncRequest(controller: AppController, state: MutableState<RockboxSyncActivity>) =
    controller.rockboxSyncRequest { activity ->
        controller.rockboxActivity.value = activity
        activity?.let { state.value = it }
    }
