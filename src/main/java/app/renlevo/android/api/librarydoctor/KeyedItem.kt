package app.renlevo.android.api.librarydoctor

/** A song of the native API keyed by its id, as played rows are joined to it. */
data class KeyedItem(
    val id: String,
    val title: String,
    val artist: String,
    val artistId: String,
    val album: String,
    val albumId: String,
    val duration: Int,
) {
    val key: String get() = id
}
