package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Warning
import app.renlevo.desktop.scenes.Notifier
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Creates a share for [id] and copies its URL to the clipboard. Shows a message either way.
 */
class CopyShareLinkTask(
    private val viewModel: DesktopViewModel,
    private val notifier: Notifier,
    private val id: String,
) {
    suspend fun runSuspend() {
        val api = viewModel.currentApi
        // A null API and a thrown failure both leave share null, so either shows the warning.
        val share = api?.let { runCatching { it.createShare(id) }.getOrNull() }
        if (share == null) {
            notifier.show("Could not create a share link", Icons.Filled.Warning)
            return
        }
        // A clipboard failure shows the warning instead of "Link copied".
        val copied = runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(share.url), null)
        }.isSuccess
        if (!copied) {
            notifier.show("Could not copy the link", Icons.Filled.Warning)
            return
        }
        notifier.show("Link copied", Icons.Filled.Link)
    }
}
