/*
 * Fetches the cover bytes once, then acts on the requested image action: save through a dialog,
 * copy to the clipboard, or write a temp file opened through the view model, warning the user on
 * each failure.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import app.renlevo.desktop.scenes.CoverImageExporter
import app.renlevo.desktop.scenes.ImageAction
import app.renlevo.desktop.scenes.Notifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches [url] and opens, copies or saves the image according to [action]. */
internal suspend fun DesktopViewModel.saveCoverArt(
    url: String,
    notify: Notifier,
    action: ImageAction,
    fileName: String,
) {
    // A null result means the fetch failed, so the user is warned and no action runs.
    val b = loadArtwork(url, 1500) ?: run {
        notify.show("Couldn't reach your music server", Icons.Filled.Warning)
        return
    }
    when (action) {
        // Only an explicit false result warns; any other result stays silent.
        ImageAction.SAVE -> if (CoverImageExporter.saveCoverWithDialog(fileName, b) == false) {
            notify.show("Could not save the image", Icons.Filled.Warning)
        }
        // Copy is the only action that also confirms success.
        ImageAction.COPY -> if (CoverImageExporter.copyImageToClipboard(b)) {
            notify.show("Copied")
        } else {
            notify.show("Could not copy the image", Icons.Filled.Warning)
        }
        ImageAction.OPEN -> {
            // Writing and opening run on the IO dispatcher.
            val ok = withContext(Dispatchers.IO) {
                CoverImageExporter.saveCoverForVm(url, b, this@saveCoverArt)
            }
            if (!ok) notify.show("Could not open the image", Icons.Filled.Warning)
        }
    }
}
