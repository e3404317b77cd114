package app.renlevo.desktop.scenes

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFileChooser

/**
 * Desktop-only cover-image export: magic-byte format detection, a stable
 * per-album temp file name, plus an OS file [saveCoverWithDialog] and a
 * decoded-image [copyImageToClipboard] helper.
 */
object CoverImageExporter {
    fun detectImageFormat(bytes: ByteArray): String = when {
        bytes.size >= 3 && bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "jpg"
        // Needs 8 bytes but compares only the first four.
        bytes.size >= 8 && bytes[0] == 0x89.toByte() &&
            bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte() &&
            bytes[3] == 0x47.toByte() -> "png"
        // Any input of 6+ bytes ends here; null lets the second when try WebP.
        bytes.size >= 6 -> {
            val header = String(bytes, 0, 6, Charsets.US_ASCII)
            if (header == "GIF87a" || header == "GIF89a") "gif" else null
        }
        else -> null
    } ?: when {
        // Anything unrecognised or shorter than a header falls back to "jpg", so the result is
        // never null.
        bytes.size >= 12 &&
            String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
        else -> "jpg"
    }

    fun buildCoverFileName(
        albumAndArtist: String,
        format: String,
    ): String {
        // Path separators, reserved filename characters and control characters.
        val invalid = Regex("""[/\\:*?"<>|\u0000-\u001F]""")
        // Surrounding dots are trimmed too, so "A/B" becomes "A-B - cover.jpg" and "..." falls
        // back to "Cover".
        var name = albumAndArtist.replace(invalid, "-").trim().trim('.')
        if (name.isBlank()) name = "Cover"
        return "$name - cover.$format"
    }

    fun buildCoverFile(
        albumAndArtist: String,
        format: String,
        directory: File = File(System.getProperty("java.io.tmpdir")),
    ): File {
        // The same album always maps to the same file, so later saves overwrite it; "Abbey Road /
        // X" becomes "Abbey_Road___X".
        val safeName = albumAndArtist.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(directory, "renlevo-cover-$safeName.$format")
    }

    /**
     * Stage [bytes] into [buildCoverFile]'s temp file, hand its URI to
     * [onSaved], and report whether both the write and the handoff
     * succeeded.
     */
    fun saveCoverToTempFile(
        albumAndArtist: String,
        bytes: ByteArray,
        onSaved: (String) -> Boolean,
    ): Boolean {
        val format = detectImageFormat(bytes)
        val coverFile = buildCoverFile(albumAndArtist, format)
        // A failed write returns false without calling onSaved.
        val stored = runCatching { coverFile.writeBytes(bytes) }.isSuccess
        if (!stored) return false
        return onSaved(coverFile.toURI().toString())
    }

    fun copyImageToClipboard(bytes: ByteArray): Boolean {
        // ImageIO.read gives null for undecodable bytes; that and any exception both return false.
        val image = runCatching {
            ImageIO.read(ByteArrayInputStream(bytes))
        }.getOrNull() ?: return false
        return runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageTransferable(image), null)
        }.isSuccess
    }

    /**
     * OS file save dialog: present a save chooser preseeded with
     * [buildCoverFileName], writing [bytes] to the chosen file. Blocks
     * the calling thread for the dialog's lifetime.
     *
     * @return `true` saved, `false` picked but write failed, `null` dialog cancelled.
     */
    fun saveCoverWithDialog(
        albumAndArtist: String,
        bytes: ByteArray,
    ): Boolean? {
        val format = detectImageFormat(bytes)
        val chooser = JFileChooser().apply {
            dialogTitle = ImageAction.SAVE.label
            selectedFile = File(buildCoverFileName(albumAndArtist, format))
        }
        // Cancel and dialog errors both return null, distinct from a failed write.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        val target = chooser.selectedFile ?: return null
        // An existing file at the target is overwritten.
        return runCatching { target.writeBytes(bytes) }.isSuccess
    }

    private class ImageTransferable(
        private val image: BufferedImage,
    ) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)

        /**
         * Only the image flavor is ever offered or accepted.
         */
        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor

        @Throws(UnsupportedFlavorException::class)
        override fun getTransferData(flavor: DataFlavor): Any {
            if (flavor != DataFlavor.imageFlavor) throw UnsupportedFlavorException(flavor)
            return image
        }
    }
}
