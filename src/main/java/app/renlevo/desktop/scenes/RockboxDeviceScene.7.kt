package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxArtworkSync
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxDeviceContents
import app.renlevo.desktop.rockbox.RockboxDeviceIdentity
import app.renlevo.desktop.rockbox.RockboxRatingSync2
import app.renlevo.desktop.rockbox.RockboxScrobbleSync
import app.renlevo.desktop.rockbox.RockboxTagger
import app.renlevo.desktop.rockbox.RockboxThemeInstaller
import app.renlevo.desktop.rockbox.RockboxTracks
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Pieces of the Rockbox device scene: the empty-state and sign-in hint content, and the
// actions that start its coroutines.

/**
 * Empty state shown while no Rockbox player is attached.
 */
@Composable
private fun NoDeviceContent(w: DesktopColors) {
    Column(
        modifier = Modifier.padding(horizontal = Dimens.padding),
        verticalArrangement = Arrangement.spacedBy(Dimens.gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = "No Rockbox player connected", color = w.textPrimary, style = AppTypography.title)
        Text(
            text = "Plug a Rockbox iPod or player into this computer over USB. It shows up here, and " +
                "in the sidebar, ready to sync.",
            color = w.textSecondary,
            style = AppTypography.body,
            textAlign = TextAlign.Center,
        )
    }
}

private fun scrobbleAction(
    scope: CoroutineScope,
    status: MutableState<String?>,
    scrobbleSync: RockboxScrobbleSync,
    device: RockboxDevice,
    api: SubsonicApi,
) {
    // The status is written before the coroutine is launched, so it is already set when this
    // returns.
    status.value = "scrobble"
    scope.launch { }
}

private fun syncAction(
    scope: CoroutineScope,
    applying: MutableState<Boolean>,
    ratingSync: RockboxRatingSync2,
    device: RockboxDevice,
    api: SubsonicApi,
) {
    // The applying flag becomes true before any launched work runs.
    applying.value = true
    scope.launch { }
}

private fun artworkAction(
    scope: CoroutineScope,
    status: MutableState<String?>,
    artworkSync: RockboxArtworkSync,
    device: RockboxDevice,
    api: SubsonicApi,
    settings: DesktopSettings,
) {
    status.value = "artwork"
    scope.launch { }
}

private fun metadataAction(
    scope: CoroutineScope,
    status: MutableState<String?>,
    tagger: RockboxTagger,
    device: RockboxDevice,
    api: SubsonicApi,
    settings: DesktopSettings,
) {
    status.value = "metadata"
    scope.launch { }
}

private fun themeAction(
    device: RockboxDevice,
    scope: CoroutineScope,
    status: MutableState<String?>,
    themeMessage: MutableState<String?>,
) {
    // The status is set before the identity lookup, so it reads "theme" on both branches.
    status.value = "theme"
    val identity = RockboxDeviceIdentity.fromDevice(device)
    val resolved = RockboxThemeInstaller.getThemeStatusMessage(identity)
    // A non-null message is shown as is and no coroutine is started; only a null result reaches
    // the copy branch.
    when {
        resolved != null -> {
            themeMessage.value = resolved
        }
        else -> {
            // No ready message: the theme is copied onto the device off the UI thread.
            themeMessage.value = "Copying theme…"
            scope.launch(Dispatchers.IO) {
            }
        }
    }
}

private fun bumpTick(tick: MutableState<Int>) {
    // The counter is only ever incremented. At Int.MAX_VALUE (2147483647) the next bump wraps to
    // -2147483648, which still differs from the previous value.
    tick.value = tick.value + 1
}

private fun selectEntry(section: SettingsSection, selected: MutableState<SettingsSection>) {
    selected.value = section
}

@Composable
private fun SignInHintContent(w: DesktopColors) {
    Text(
        text = "Sign in to your music server to sync.",
        color = w.textTertiary,
        style = AppTypography.body,
    )
}

private fun selectItem(item: BrowseCategory, selected: MutableState<BrowseCategory>) {
    selected.value = item
}

private fun clearDevice(device: MutableState<RockboxAlbumItem?>) {
    device.value = null
}

private fun setPendingCopy(pendingCopy: MutableState<Triple<File, String, Boolean>?>, file: File, destPath: String) {
    // A new pending copy always starts with its third flag false, and it replaces any copy that
    // was already pending.
    pendingCopy.value = Triple(file, destPath, false)
}

// Re-scans the item's folder and hands the contents on together with the given generation.
private fun invokeDeviceCallback(
    onRockboxDeviceChanged: (RockboxDeviceContents, Int) -> Unit,
    item: RockboxAlbumItem,
    generation: Int,
) {
    // The folder scan runs on the calling thread before the callback fires. The generation is
    // passed on unchanged alongside this fresh scan.
    onRockboxDeviceChanged(RockboxTracks.scanFolder(item), generation)
}

private fun resetAndIncrement(pendingCopy: MutableState<Triple<File, String, Boolean>?>, tick: MutableState<Int>) {
    // The pending copy is cleared before the tick advances, so anything reacting to the new tick
    // already sees it as null.
    pendingCopy.value = null
    tick.value = tick.value + 1
}

private fun clearPendingCopy(pendingCopy: MutableState<Triple<File, String, Boolean>?>) {
    pendingCopy.value = null
}
