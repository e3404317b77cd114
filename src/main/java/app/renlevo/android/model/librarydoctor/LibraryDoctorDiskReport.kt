package app.renlevo.android.model.librarydoctor

/** What the files on disk say about one finding's tracks, beside what the server says. */
data class LibraryDoctorDiskReport(
    val verdict: LibraryDoctorVerdict,
    val missingTrackIds: List<String>,
    val unsupportedTrackIds: List<String>,
    val unreadableTrackIds: List<String>,
    /** The file formats no tag can be written to, by extension. */
    val unsupportedFormats: List<String>,
    /** Where a file says something other than the server. */
    val mismatches: List<LibraryDoctorMismatch>,
    val folderImages: List<LibraryDoctorFolderImage>,
    val cover: CoverageState,
    /** Track and disc totals the files give that the album does not have. */
    val discTotalPending: List<TotalsInfo> = emptyList(),
) {
    val status: LibraryDoctorVerdict get() = verdict
    val tagChanges: List<LibraryDoctorMismatch> get() = mismatches
    val coverage: CoverageState? get() = cover
}
