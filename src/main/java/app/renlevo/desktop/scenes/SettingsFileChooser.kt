package app.renlevo.desktop.scenes

import java.io.File
import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Swing file dialogs for exporting and importing settings as JSON. Both block until the
 * user picks a file or cancels, and return `null` on cancel.
 */
object SettingsFileChooser {

    fun chooseExportFile(defaultName: String): Path? {
        val chooser = JFileChooser().apply {
            // Drops the trailing ellipsis, so the dialog title reads "Export Settings".
            dialogTitle = "Export Settings…".removeSuffix("…")
            selectedFile = File(defaultName)
            fileFilter = FileNameExtensionFilter("JSON (*.json)", "json")
        }
        // Cancel, closing the dialog, or an error all return null here.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        val picked = chooser.selectedFile ?: return null
        // Guarantee a .json extension even if the user typed a bare name.
        val file = if (picked.name.contains('.')) picked else File(picked.parentFile, picked.name + ".json")
        return file.toPath()
    }

    fun chooseImportFile(): Path? {
        val chooser = JFileChooser().apply {
            dialogTitle = "Import Settings…".removeSuffix("…")
            fileFilter = FileNameExtensionFilter("JSON (*.json)", "json")
        }
        // Unlike export, no ".json" is appended to the picked file.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
        return chooser.selectedFile?.toPath()
    }
}
