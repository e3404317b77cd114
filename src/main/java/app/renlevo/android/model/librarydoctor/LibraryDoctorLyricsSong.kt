package app.renlevo.android.model.librarydoctor

/**
 * A song the Library Doctor checks for lyrics files, with its audio path
 * and its relative path.
 */
data class LibraryDoctorLyricsSong(
    val trackId: String,
    val title: String,
    val artist: String,
    val album: String?,
    val durationSeconds: Int?,
    val audioPath: String,
    val relativePath: String
) {
    /** The `.lrc` path next to the song's audio file. */
    val lyricsPath: String
        get() {
            // With no slash, slash is -1, so substring(0) takes the whole path as the file name.
            val slash = audioPath.lastIndexOf('/')

            val sibling = LyricsMatcher.toLrcFileName(audioPath.substring(slash + 1))

            return if (slash < 0) sibling else audioPath.substring(0, slash + 1) + sibling
        }

    /** The `.lrc` path next to the song, based on [relativePath]. */
    val lyricsRelativePath: String
        get() {
            // The file name comes from audioPath, but the directory comes from relativePath. For
            // example, "/m/a/x.flac" with "a/x.flac" gives "a/" plus x.flac's `.lrc` name.
            val sibling = LyricsMatcher.toLrcFileName(audioPath.substringAfterLast('/'))
            val slash = relativePath.lastIndexOf('/')

            return if (slash < 0) sibling else relativePath.substring(0, slash + 1) + sibling
        }
}
