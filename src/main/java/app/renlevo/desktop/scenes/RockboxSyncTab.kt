package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.desktopClickable
import app.renlevo.desktop.rockbox.FolderMode
import app.renlevo.desktop.rockbox.RockboxSendSettings
import app.renlevo.desktop.rockbox.RockboxSyncPreview
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.RockboxSyncer
import app.renlevo.desktop.rockbox.SyncConfigStore
import app.renlevo.desktop.rockbox.summarize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.Modifier
import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxSettingsUpdate
import app.renlevo.desktop.rockbox.RockboxSyncActivity

/**
 * The device page's Sync section: the scope (the whole library and its playlists, or what the player's
 * saved sync chose), the Sync action with its preview, the auto-sync switch, and the running sync's
 * phase and counts ([sync], [syncText], [syncText2], [syncLabel]) and its messages. [onSync] applies a
 * confirmed preview.
 */
@Composable
fun RockboxSyncTab(
    device: RockboxDevice,
    api: SubsonicApi,
    sync: RockboxSyncActivity?,
    syncText: String?,
    syncText2: String?,
    syncLabel: String?,
    settings: DesktopSettings,
    onSettingsChange: (RockboxSettingsUpdate) -> Unit,
    syncMessages: List<String>,
    onSync: (suspend (RockboxSyncPreview, RockboxSyncSelection) -> Unit)? = null,
) {
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    var selection by remember(device) { mutableStateOf(RockboxSyncSelection()) }
    var preview by remember(device) { mutableStateOf<RockboxSyncPreview?>(null) }
    var preparing by remember(device) { mutableStateOf<RockboxSyncActivity?>(null) }
    var error by remember(device) { mutableStateOf<String?>(null) }
    LaunchedEffect(device) {
        selection = withContext(Dispatchers.IO) { SyncConfigStore.effectiveSelection(SyncConfigStore.load(SyncConfigStore.configFile(device)), null) }
    }
    Column(Modifier.fillMaxSize().padding(Dimens.xLarge), verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
        Text(syncLabel ?: device.name, color = colors.textPrimary, style = AppTypography.title)
        Text(summarize(selection), color = colors.textSecondary, style = AppTypography.body)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(selection.entireLibrary, { selection = selection.copy(entireLibrary = it) })
            Text("  Entire library, with all your server playlists", color = colors.textPrimary, style = AppTypography.body)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(settings.rockboxAutoSync, { on -> onSettingsChange(RockboxSettingsUpdate { it.copy(rockboxAutoSync = on) }) })
            Text("  Sync this player by itself when it is connected", color = colors.textPrimary, style = AppTypography.body)
        }
        Text(
            if (preparing != null) "Preparing…" else "Sync",
            Modifier.clip(RoundedCornerShape(AppShapes.chip)).background(colors.accentSolid)
                .desktopClickable {
                    if (preparing != null || onSync == null) return@desktopClickable
                    preparing = RockboxSyncActivity(RockboxSyncActivity.SyncPhase.READING_LIBRARY)
                    error = null
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) { RockboxSyncer.buildSyncPlan(selection, api, device, sendSettings(settings)) { preparing = it } }
                        }.onSuccess { preview = it }.onFailure { t -> error = "Could not prepare this sync: ${t.message ?: t::class.simpleName ?: "error"}" }
                        preparing = null
                    }
                }
                .padding(horizontal = Dimens.medium, vertical = 6.dp),
            color = colors.onAccent,
            style = AppTypography.label,
        )
        (preparing ?: sync)?.let { Text(it.describe(), color = colors.textSecondary, style = AppTypography.body) }
        error?.let { Text(it, color = colors.textSecondary, style = AppTypography.body) }
        syncText?.let { Text(it, color = colors.textSecondary, style = AppTypography.body) }
        syncText2?.let { Text(it, color = colors.textTertiary, style = AppTypography.bodySmall) }
        LazyColumn {
            items(syncMessages) { Text(it, color = colors.textTertiary, style = AppTypography.bodySmall) }
        }
    }
    // Nothing changes on the player until the preview is confirmed.
    preview?.let { plan ->
        val summary = plan.summary
        val message = buildString {
            append("+${summary.addCount} add, ~${summary.reEncodeCount} re-encode, ")
            append("-${summary.removeCount} remove, ${summary.skipCount} unchanged.")
            if (!plan.scopeComplete) {
                append("\n\nSome library data could not be loaded, so removals are skipped this sync.")
            }
        }
        ConfirmDialog("Sync", message, "Sync", onConfirm = {
            preview = null
            scope.launch { runCatching { onSync?.invoke(plan, selection) }.onFailure { error = it.message } }
        }, onDismiss = { preview = null })
    }
}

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
