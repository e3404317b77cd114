package app.renlevo.android.api.librarydoctor

/**
 * With no slash in audioPath, fileName is the whole audioPath.
 */
data class LibraryDoctorLyricsLocatedFile(
    val audioPath: String,
    val relativePath: String,
    // File names only, never paths.
    val folderEntries: List<String>,
) {
    /** The last path segment of [audioPath]. */
    val fileName: String get() = audioPath.substringAfterLast('/')
}
