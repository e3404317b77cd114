package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.librarydoctor.LibraryDoctorController.CoverChoice
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.CoverPreviews
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.PreviewImage
import java.nio.file.Files
import java.nio.file.Path

internal fun buildSourceMap(
    sources: List<Triple<String, Path, CoverChoice>>,
    controller: LibraryDoctorController,
): CoverPreviews {
    // One entry per path; a repeated path keeps the last file seen.
    val perFile = HashMap<String, PreviewImage>()
    val sharedSources = HashMap<String, PreviewImage>()
    sources.forEach { (path, libraryFile, source) ->
        // Each file's preview is the art embedded in that file, read lazily.
        perFile[path] =
            PreviewImage.load {
                AudioTagWriter.readCoverArt(libraryFile)?.imageData ?: ByteArray(0)
            }
        // Shared previews are keyed by source and built once per key.
        val cover = controller.previewKeyFor(source)
        // The first source seen for a key wins; later sources with that key are ignored even if
        // their data differs.
        if (!sharedSources.containsKey(cover)) {
            val image = source.imageData
            val path = source.source
            // The kind of load is chosen here; the bytes are only read when the load runs.
            sharedSources[cover] =
                when {
                    image != null -> PreviewImage.load { image }
                    // A source with neither bytes nor a path previews as no image.
                    path == null -> PreviewImage.load { throw TagWriteException.NoCoverSource }
                    source.fromEmbeddedPicture -> PreviewImage.load { AudioTagWriter.readCoverArt(path)?.imageData ?: ByteArray(0) }
                    else -> PreviewImage.load { Files.readAllBytes(path) }
                }
        }
    }
    return CoverPreviews(now = perFile, new = sharedSources)
}
