package app.renlevo.desktop.librarydoctor

import java.nio.file.Path

/**
 * One piece of cover art: image bytes held in memory, a cover inside an audio file, or an
 * image file. The two file cases carry the path, never the bytes.
 */
sealed class CoverArt {

    /**
     * These are plain classes, not data classes; a ByteArray compares by identity, so equal bytes
     * do not make two values equal.
     */
    class ImageBytes(
        val data: ByteArray,
        val mimeType: String,
    ) : CoverArt()

    class EmbeddedInAudio(
        val audioFile: Path,
    ) : CoverArt()

    class ImageFile(
        val path: Path,
    ) : CoverArt()
}
