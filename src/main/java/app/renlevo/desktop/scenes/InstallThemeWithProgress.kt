/*
 * Installs the theme on the player and writes progress text into a Compose state string that a
 * screen can observe; the last text written says whether the install succeeded.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxThemeInstaller

internal class InstallThemeWithProgress(
    private val device: RockboxDevice,
    private val state: MutableState<String>,
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        // If f is a 0 to 1 fraction, 0.425 shows as 42%, because toInt truncates.
        val themeOk = RockboxThemeInstaller.installTheme(
            device = device,
            onProgress = { f, s -> writeStatus(state, "Copying " + s + " (" + (f * 100).toInt() + "%)") },
        )
        writeStatus(state, if (themeOk) "Installed. Select it on the player under Settings > Theme Settings." else "Install failed")
    }
}

private fun writeStatus(state: MutableState<String>, text: String) {
    state.value = text
}
