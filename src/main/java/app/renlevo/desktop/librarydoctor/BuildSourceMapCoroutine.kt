package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.librarydoctor.LibraryDoctorController.CoverLoad
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.CoverPreviews
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.CoverSource
import java.nio.file.Files
import java.nio.file.Path

internal fun buildSourceMap(
    sources: List<Triple<String, Path, CoverSource>>,
    controller: LibraryDoctorController,
): CoverPreviews {
    // One entry per path; a repeated path keeps the last file seen.
    val perFile = HashMap<String, CoverLoad>()
    val sharedSources = HashMap<String, CoverLoad>()
    sources.forEach { (path, libraryFile, source) ->
        // Each file's preview is the art embedded in that file, read lazily.
        perFile[path] =
            CoverLoad {
                AudioTagWriter.readCoverArt(libraryFile)?.imageData
            }
        // Shared previews are keyed by source and built once per key.
        val cover = controller.keyFor(source)
        // The first source seen for a key wins; later sources with that key are ignored even if
        // their data differs.
        if (!sharedSources.containsKey(cover)) {
            val image = source.imageData
            val path = source.path
            // The kind of load is chosen here; the bytes are only read when the load runs.
            sharedSources[cover] =
                when {
                    image != null -> CoverLoad { image }
                    // A source with neither bytes nor a path previews as no image.
                    path == null -> CoverLoad { null }
                    source.isFromEmbeddedPicture -> CoverLoad { AudioTagWriter.readCoverArt(path)?.imageData }
                    else -> CoverLoad { Files.readAllBytes(path) }
                }
        }
    }
    return CoverPreviews(perFile = perFile, shared = sharedSources)
}
