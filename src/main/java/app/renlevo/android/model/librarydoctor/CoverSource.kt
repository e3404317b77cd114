/*
 * Describes where a cover comes from: a track's embedded picture, a folder image at a relative
 * path, or an online cover.
 */
package app.renlevo.android.model.librarydoctor

sealed class CoverSource {

    data class EmbeddedIn(val trackId: String) : CoverSource()
    data class FolderImage(val relativePath: String) : CoverSource()
    data class Online(val cover: LibraryDoctorOnlineCover) : CoverSource()
}
