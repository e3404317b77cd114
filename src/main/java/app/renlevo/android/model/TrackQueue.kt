package app.renlevo.android.model

/**
 * An album's songs taken together, as [AlbumTrackLoader] hands them to the album tile's quality badge:
 * the tier that every song of the album reaches ([AudioClassifier]), so a badge never claims more than
 * its weakest song has.
 */
object TrackQueue {
    /** [shuffled]: the songs come in no particular order, which the tier does not depend on. */
    fun create(tracks: List<Track>, shuffled: Boolean): LossyQuality =
        tracks.maxOfOrNull { AudioClassifier.classify(it) } ?: LossyQuality.STANDARD
}
