package app.renlevo.desktop

import app.renlevo.android.model.TimeDisplayMode
import kotlinx.coroutines.CoroutineScope

/**
 * The mode is stored in settings as a string, so it is parsed, flipped and written back by its
 * enum name.
 */
internal class UpdateFormatAction(
    private val viewModel: DesktopViewModel
) {
    // Switches the now-playing time display to the other mode and saves it
    val event: suspend CoroutineScope.() -> Unit = {
        viewModel.settingsStore().update { settings ->
            settings.copy(
                nowPlayingTimeDisplay = TimeDisplayMode
                    .parse(settings.nowPlayingTimeDisplay)
                    .toggled()
                    .name
            )
        }
    }
}
