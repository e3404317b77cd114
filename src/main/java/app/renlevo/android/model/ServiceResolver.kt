package app.renlevo.android.model

/**
 * The streaming service a track's id belongs to, or null when the id matches no service.
 */
fun serviceOf(track: Track): StreamingService? = StreamingService.fromId(track.id)

/** Same derivation for an album id. */
fun serviceOf(album: Album): StreamingService? = StreamingService.fromId(album.id)
