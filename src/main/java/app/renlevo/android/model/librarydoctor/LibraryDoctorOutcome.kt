package app.renlevo.android.model.librarydoctor

/**
 * What the recheck found after a doctor fix.
 */
sealed class LibraryDoctorOutcome {
    /** No finding of the fixed check remains. [albumId] is the resulting single album, if there is one. */
    data class Fixed(val albumId: String?) : LibraryDoctorOutcome()
    /** A finding of the fixed check remains, or the affected tracks still span other than exactly one album. */
    data class StillDiffers(val finding: LibraryDoctorFinding?, val albumIds: List<String>) : LibraryDoctorOutcome()
    /** Some of the affected tracks are no longer among the known tracks. */
    data class TracksMissing(val trackIds: List<String>) : LibraryDoctorOutcome()
    /** Nothing has been rechecked yet. */
    data object NotScannedYet : LibraryDoctorOutcome()
}
