package app.renlevo.android.model

/**
 * Identifies what kind of content is currently playing.
 *
 * Three states are mutually exclusive:
 * - [Song] — a track is playing.
 * - [Radio] — a radio stream is playing.
 * - [Idle] — no playback.
 *
 * Derivation in [create]:
 * - `isRadio` is true → [Radio].
 * - `track` is non-null → [Song].
 * - Otherwise → [Idle].
 */
sealed interface PlaybackState {
    /**
     * True for both Radio and Song.
     */
    val isActive: Boolean get() = this !is Idle

    companion object {
        /** Construct a [PlaybackState] from raw playback info fields. */
        fun create(
            track: Track?,
            isRadio: Boolean,
            fallbackTitle: String?,
            radioSubtitle: String?,
            radioFootnote: String?,
        ): PlaybackState =
            when {
                // Radio is checked first, so a radio stream wins even when a track is also given.
                isRadio -> {
                    val subtitle = radioFootnote?.takeIf { it.isNotEmpty() } ?: fallbackTitle
                    Radio(title = radioSubtitle, subtitle = subtitle, footnote = radioFootnote?.takeIf { it.isNotEmpty() }?.let { fallbackTitle })
                }
                // Null artist and album become empty strings; fallbackTitle is unused for songs.
                track != null ->
                    Song(
                        title = track.title,
                        artist = track.artist.orEmpty(),
                        album = track.album.orEmpty(),
                    )
                else -> Idle
            }
    }

    /**
     * Reached only when not radio and track is null.
     */
    data object Idle : PlaybackState

    data class Radio(
        val title: String?,
        val subtitle: String?,
        val footnote: String?,
    ) : PlaybackState

    data class Song(
        val title: String,
        val artist: String,
        val album: String,
    ) : PlaybackState
}
