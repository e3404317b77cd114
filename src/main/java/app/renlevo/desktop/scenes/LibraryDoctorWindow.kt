package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.desktop.DesktopViewModel
import java.io.File
import java.nio.file.Path
import javax.swing.JFileChooser

/**
 * Library Doctor window page: hands the view model's Library Doctor state, the
 * folder setter and the native folder picker to the window content.
 */
@Composable
fun LibraryDoctorWindowPage(
    vm: DesktopViewModel,
    content: @Composable ((String, Modifier) -> Unit),
    onChange: ((String) -> Unit),
) {
    val ctrl = vm.libraryDoctor
    // The picker's start folder is read from the store each time chooseFolder runs, not when this
    // page composes.
    showWindow(ctrl, content, onChange, onFolder = { vm.setFolder(it) }, chooseFolder = { chooseFolder(ctrl.store.rootState.value) })
}

/**
 * Native AWT folder picker for the Library Doctor audit root. Starts in
 * `current` when that is an existing directory. Returns a real on-disk Path,
 * or null if the host cancels.
 */
fun chooseFolder(
    current: String?,
    title: String = "Select the folder on this computer that holds your server's music, for example the mounted NAS share.",
): Path? {
    val chooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        isMultiSelectionEnabled = false
        dialogTitle = title
        approveButtonText = "Choose"
        // A path that is not an existing directory is ignored, and the chooser keeps its default
        // start folder.
        current?.let { path ->
            runCatching { File(path) }.getOrNull()?.takeIf(File::isDirectory)?.let { currentDirectory = it }
        }
    }
    // With a null parent the dialog has no owner window and blocks until it is closed.
    val result = chooser.showOpenDialog(null)
    // Cancel or error returns null, and selectedFile may itself be null.
    return if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.toPath() else null
}
