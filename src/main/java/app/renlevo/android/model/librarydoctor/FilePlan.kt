/*
 * Holds one track's planned tag changes and optional cover source, with its path, title and
 * format, and whether the plan alters the album key.
 */
package app.renlevo.android.model.librarydoctor

/** Per-track result of the Library Doctor. */
data class FilePlan(
    val trackId: String,
    val relativePath: String,
    val title: String,
    val format: AudioFormat,
    val changes: List<FileChange>,
    val cover: CoverSource?,
    val changesAlbumKey: Boolean,
) {
    /**
     * Prints every property under a LibraryDoctor-prefixed name.
     */
    override fun toString(): String =
        "LibraryDoctorFilePlan(trackId=$trackId, relativePath=$relativePath, title=$title, format=$format, " +
            "changes=$changes, cover=$cover, changesAlbumKey=$changesAlbumKey)"
}
