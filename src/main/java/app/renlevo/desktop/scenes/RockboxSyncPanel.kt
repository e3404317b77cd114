package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.rockbox.RockboxSettingsUpdate
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.desktopClickable
import app.renlevo.desktop.rockbox.AutoSyncPolicy
import app.renlevo.desktop.rockbox.EvidenceSearch
import app.renlevo.desktop.rockbox.FolderMode
import app.renlevo.desktop.rockbox.RockboxSendSettings
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track
import app.renlevo.desktop.rockbox.RockboxConnection
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxQueue
import app.renlevo.desktop.rockbox.RockboxSendJob
import app.renlevo.desktop.rockbox.RockboxSyncActivity
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.RockboxSyncer
import app.renlevo.desktop.rockbox.RockboxTranscodeResolver
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxTracks
import java.io.File

/** The lists the sync panel picks its scope from. */
enum class SyncProfile(val label: String) { ARTISTS("Artists"), ALBUMS("Albums"), PLAYLISTS("Playlists") }

/** A job of the device page, run in the page's scope. */
interface SuspendFun {
    suspend fun runSuspend(scope: CoroutineScope)
}

/** The rows of the scope pick list: each (id, name) with its check box. */
fun renderScopePickList(items: List<Pair<String, String>>, onSelect: (String) -> Unit, selected: Set<String>, colors: DesktopColors, scope: LazyListScope) =
    scope.scopeList(items, onSelect, selected, colors)

/** The pick list's scroll bar, over the list's right edge. */
@Composable
fun BoxScope.AutoHideLazyListScrollbar(state: LazyListState, modifier: Modifier = Modifier) = AutoHideScrollbar(this, state, modifier)

/** A picker's options, the chosen one in the accent colour; a choice closes the menu. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun <T> renderPickerMenuItems(
    options: List<T>, onSelect: (T) -> Unit, labelOf: (T) -> String, selected: T,
    colors: DesktopColors, expanded: MutableState<Boolean>, scope: ColumnScope,
) {
    options.forEach { option ->
        DropdownMenuItem(
            text = { PickerItem(labelOf, option, selected, colors) },
            onClick = { setFalse(expanded); onSelect(option) },
        )
    }
}

fun readFlag(state: MutableState<Boolean>): Boolean = state.value
fun setTrue(state: MutableState<Boolean>) { state.value = true }
fun setFalse(state: MutableState<Boolean>) { state.value = false }

/** The label of a send format, as the panel's format picker names it. */
fun rockboxFormatName(format: String): String = formatLabel(format)

/** The warning that a player holds another library's music; null when the evidence says the library is this one. */
fun describeExistingContent(
    config: RockboxSyncConfig, serverUrl: String?, username: String?, serverAliases: Collection<String>, evidence: EvidenceSearch.Evidence?,
): String? = AutoSyncPolicy.matchingServerHost(config, serverUrl, username, serverAliases, evidence)
    ?.let { foreignMusicWarning(config, serverUrl, username, serverAliases, null) }

/** The send settings of the Rockbox sync, under the names its callers give them. */
fun DesktopSettings.toSyncDestination(): RockboxSendSettings = sendSettings(this)
fun DesktopSettings.fromSettings(): RockboxSendSettings = sendSettings(this)

fun sendSettings(settings: DesktopSettings): RockboxSendSettings =
    sendSettings(
        settings.rockboxFormat,
        settings.rockboxBitrate,
        settings.rockboxArtSize,
        settings.rockboxOverwriteDuplicates,
        settings.rockboxTracksAtOnce,
        FolderMode.fromValue(settings.rockboxFolderLayout),
        settings.rockboxFolderTemplate,
    )

fun sendSettings(
    format: String,
    bitrate: Int,
    artworkSize: Int = 200,
    overwrite: Boolean = false,
    parallelism: Int = 3,
    folderMode: FolderMode = FolderMode.default,
    folderTemplate: String = "%albumartist%/%year% - %album%/%track% %title%",
): RockboxSendSettings =
    RockboxSendSettings(
        format,
        when (format) {
            "aac" -> "m4a"
            "ogg" -> "ogg"
            else -> format
        },
        bitrate,
        artworkSize,
        overwrite,
        parallelism,
        folderMode,
        folderTemplate,
    )

/** The syncer under the name its callers give it. */
val RockboxSyncer.instance: RockboxSyncer get() = this

/**
 * One sync from start to end: the plan read through [connection], applied to [device] (its tracks and playlists
 * handed to [onTracksReady] and [onPlaylistWritten]), then [awaitSent] until the queue has sent them.
 */
suspend fun RockboxSyncer.sync(
    connection: RockboxConnection, device: RockboxDevice, settings: RockboxSendSettings, selection: RockboxSyncSelection,
    serverUrl: String, username: String, skipPolicyLabel: String,
    onTracksReady: (List<Track>, Map<String, String>) -> Unit, onPlaylistWritten: (String, List<Track>) -> Unit,
    onActivity: (RockboxSyncActivity) -> Unit, awaitSent: suspend () -> Unit,
) {
    val preview = buildSyncPlan(selection, connection, device, settings, onActivity)
    executePlan(preview, device, settings, selection, serverUrl, username, skipPolicyLabel, onTracksReady, onPlaylistWritten, { it?.let(onActivity) }, { 0 })
    awaitSent()
}

/** Sends a sync's [tracks] through [queue]; [superseded] are the player's files they replace. */
fun enqueueTransfers(queue: RockboxQueue, settings: RockboxSendSettings, api: SubsonicApi, device: RockboxDevice, tracks: List<Track>, superseded: Map<String, String>) =
    queue.enqueue(
        RockboxSendJob(tracks, sourceLabel = "Sync", manifestFormat = RockboxTranscodeResolver.formatName(settings), supersededPaths = superseded),
        api, device, settings,
    )

/** Writes a sync's playlist [name] with its [tracks] at the paths the queue gives them. */
fun enqueueRemovals(queue: RockboxQueue, device: RockboxDevice, settings: RockboxSendSettings, name: String, tracks: List<Track>) =
    queue.writePlaylist(name, tracks.map { RockboxSyncer.buildTrackPath(it, settings) to it }, device)

/** Waits until [queue] has nothing left to send. */
suspend fun awaitQueue(queue: RockboxQueue) {
    queue.state.first { it == null || it.finished }
}

/**
 * The sync's send settings above the panel: the format (and its bitrate), the artwork size and the
 * auto-sync switch, each saved through [onSettingsChange]; then the [lines] of what the queue sends now.
 */
@Composable
fun RockboxSendSettingsRows(settings: DesktopSettings, onSettingsChange: (RockboxSettingsUpdate) -> Unit, lines: List<String>) {
    val colors = DesktopThemeColors.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(Dimens.spacingSm)) {
        RockboxPickerRow("Format", formats, settings.rockboxFormat, RockboxFormatNameRef) { format ->
            onSettingsChange(RockboxSettingsUpdate { it.copy(rockboxFormat = format, rockboxBitrate = clampBitrate(it.rockboxBitrate, format)) })
        }
        bitratesFor(settings.rockboxFormat).takeIf { it.isNotEmpty() }?.let { options ->
            RockboxPickerRow("Bitrate", options, settings.rockboxBitrate, { "$it kbps" }) { bitrate ->
                onSettingsChange(RockboxSettingsUpdate { it.copy(rockboxBitrate = bitrate) })
            }
        }
        RockboxPickerRow("Artwork", artworkSizes, settings.rockboxArtSize, { if (it == 0) "None" else "$it px" }) { size ->
            onSettingsChange(RockboxSettingsUpdate { it.copy(rockboxArtSize = size) })
        }
        SwitchRow("Sync this player by itself when it is connected", null, settings.rockboxAutoSync) { on ->
            onSettingsChange(RockboxSettingsUpdate { it.copy(rockboxAutoSync = on) })
        }
        lines.forEach { Text(it, color = colors.textSecondary, style = AppTypography.caption) }
    }
}

/** The tracks of a player folder under the name the device page's album cells give them. */
val RockboxTracks.instance: RockboxTracks get() = this

/** An album cell's artwork: the folder's own cover, else a placeholder. */
@Composable
internal fun folderBadge(folder: File) = RockboxLocalCover(folder)

/** One row of a device list: an album opens, any other entry plays the list from there. */
@Composable
internal fun deviceRowItem(list: List<Any>, colors: DesktopColors, onPlay: (List<Any>, Int) -> Unit, onOpen: (RockboxAlbumItem) -> Unit, index: Int) {
    val entry = list[index]
    Text(
        (entry as? RockboxAlbumItem)?.let { "${it.album} · ${it.artist}" } ?: entry.toString(),
        Modifier.fillMaxWidth().desktopClickable { if (entry is RockboxAlbumItem) onOpen(entry) else onPlay(list, index) },
        color = colors.textPrimary, style = AppTypography.body, maxLines = 1,
    )
}
