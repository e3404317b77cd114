/*
 * Tags the files on the player by handing the tagger the device and server API, plus the folder
 * layout and folder template read from the desktop settings.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.FolderMode
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxTagger
import kotlinx.coroutines.CoroutineScope

internal class ApplyLocalTheme(
    private val tagger: RockboxTagger,
    private val device: RockboxDevice,
    private val api: SubsonicApi,
    private val desktopSettings: DesktopSettings,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Both settings are read again on each run, so a changed layout or template takes effect
        // on the next call.
        val folderMode = FolderMode.fromValue(desktopSettings.rockboxFolderLayout)
        val folderTemplate = desktopSettings.rockboxFolderTemplate
        tagger.tagPlayerFiles(device, api, folderMode, folderTemplate)
    }
}
