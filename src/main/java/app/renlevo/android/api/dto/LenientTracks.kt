package app.renlevo.android.api.dto

/** Tracks that decoded, and how many entries were dropped because they did not. */
data class LenientTracks(
    val tracks: List<TrackDto> = emptyList(),
    val undecodableCount: Int = 0,
)
