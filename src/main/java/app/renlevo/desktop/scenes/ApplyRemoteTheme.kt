/*
 * Adds missing cover art to the player by handing the artwork sync the device and server API, plus
 * the folder layout and template from the desktop settings.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.FolderMode
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxArtworkSync
import kotlinx.coroutines.CoroutineScope

internal class ApplyRemoteTheme(
    private val source: RockboxArtworkSync,
    private val device: RockboxDevice,
    private val api: SubsonicApi,
    private val desktopSettings: DesktopSettings,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // The layout setting is read fresh on each run, so a change applies next time.
        val folderMode = FolderMode.fromValue(desktopSettings.rockboxFolderLayout)
        val folderTemplate = desktopSettings.rockboxFolderTemplate
        source.addMissingCovers(device, api, folderMode, folderTemplate)
    }
}
