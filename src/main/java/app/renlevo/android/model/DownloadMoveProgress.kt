package app.renlevo.android.model

/** Move progress; [fraction] is weighted by bytes, falling back to the file count. */
data class DownloadMoveProgress(
    val filesDone: Int,
    val filesTotal: Int,
    val bytesDone: Long,
    val bytesTotal: Long,
) {
    /**
     * For example, 50 of 200 bytes gives 0.25. With nothing to move, this reports 1.0.
     */
    val fraction: Double
        get() = when {
            bytesTotal > 0 -> bytesDone.toDouble() / bytesTotal
            filesTotal > 0 -> filesDone.toDouble() / filesTotal
            else -> 1.0
        }
}
