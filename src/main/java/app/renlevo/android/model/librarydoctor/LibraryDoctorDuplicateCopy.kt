package app.renlevo.android.model.librarydoctor

/** One copy in a duplicate comparison. */
data class LibraryDoctorDuplicateCopy(
    val id: String,
    val albumId: String,
    /** The folders the copy's tracks live in. */
    val folders: List<String>,
    /** The copy's track files. */
    val files: List<LibraryDoctorDuplicateFile>,
    /** Cover filenames of the copy. */
    val coverFiles: List<String>,
) {
    /** Distinct uppercase file extensions across the copy's files, in first-seen order. */
    val fileExtensions: List<String>
        get() = files
            .map { (it.suffix ?: it.relativePath.substringAfterLast('.', "")).uppercase() }
            .filter { it.isNotEmpty() }
            .distinct()

    /** true = all known lossless, false = at least one known lossy, null = mixed/unknown, none known. */
    val isAllLossless: Boolean?
        get() {
            val flags = files.map { it.isLossless }
            return when {
                // One known lossy file makes the whole copy lossy, even when other files are
                // unknown.
                flags.any { it == false } -> false
                // The emptiness check matters because all() is true on an empty list, so a copy
                // with no files would otherwise count as lossless.
                flags.isNotEmpty() && flags.all { it == true } -> true
                else -> null
            }
        }

    /** The smallest selected value across the files; null when there are no files or any value is unknown. */
    private fun minOfNonNull(selector: (LibraryDoctorDuplicateFile) -> Int?): Int? {
        val values = files.map(selector)
        // A single unknown value gives null rather than the minimum of the known ones, so a partly
        // probed copy isn't ranked on a subset. For example, [24, 16] gives 16, and [24, null]
        // gives null.
        return if (values.isEmpty() || values.any { it == null }) null else values.filterNotNull().min()
    }

    val minBitDepth: Int? get() = minOfNonNull { it.bitDepth }

    val minSampleRate: Int? get() = minOfNonNull { it.sampleRate }

    val minBitRate: Int? get() = minOfNonNull { it.bitRate }

    /**
     * Unprobed files are skipped rather than nulling the result. For example, [2, null, 1, 2]
     * gives [1, 2], and no probed files gives an empty list.
     */
    val channelCounts: List<Int>
        get() = files.mapNotNull { it.channels }.distinct().sorted()

    /** Whole-copy byte total; null when any file's size is unknown. */
    val totalByteCount: Long?
        get() {
            val sizes = files.map { it.byteCount }
            // Like the minimums, one unknown size gives null, and so does a copy with no files.
            // For example, [100, null] gives null, not 100.
            return if (sizes.isEmpty() || sizes.any { it == null }) null else sizes.filterNotNull().sum()
        }

    /** Newest file-modified instant across the copy. */
    val latestModified: Long?
        get() = files.mapNotNull { it.modified }.maxOrNull()

    /** How many track files carry embedded pictures. */
    val countFilesWithPictures: Int
        get() = files.count { it.pictureCount > 0 }

    /** Total playback count across the copy's files. */
    val totalPlayCount: Int
        get() = files.sumOf { it.playCount ?: 0 }

    /** How many of the copy's files carry a server rating (0, i.e. unrated, counts as no rating). */
    val countRatedFiles: Int
        get() = files.count { (it.userRating ?: 0) > 0 }

    /** How many of the copy's files are starred (favorited). */
    val countStarredFiles: Int
        get() = files.count { it.starredAt != null }
}
