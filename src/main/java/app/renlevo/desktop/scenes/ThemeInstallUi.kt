package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import app.renlevo.desktop.rockbox.Rockbox
import app.renlevo.desktop.rockbox.RockboxDevice
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Asks before deleting a file or folder from a Rockbox device.
@Composable
private fun RockboxDeleteConfirm(
    file: File,
    name: String,
    isFolder: Boolean,
    device: RockboxDevice,
    rockbox: Rockbox,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Scope is bound to this composition, so leaving it cancels a pending delete.
    val scope = rememberCoroutineScope()
    ConfirmDialog(
        title = "Delete \"$name\" from this player?",
        text = if (isFolder) "This removes the whole folder and every track in it from the device. It cannot be undone. Your library on the server is not touched."
        else "This removes the file from the device. It cannot be undone. Your library on the server is not touched.",
        confirmLabel = "Delete",
        onConfirm = {
            scope.launch(Dispatchers.IO) {
                val ok = rockbox.deleteRelative(device, file.toString(), isFolder)
                // Callbacks go back to the main thread because they run after the IO work.
                withContext(Dispatchers.Main) {
                    // On failure neither onConfirm nor onDismiss runs, so the caller only hears
                    // about a successful delete.
                    if (ok) onConfirm()
                }
            }
        },
        onDismiss = onDismiss,
    )
}
