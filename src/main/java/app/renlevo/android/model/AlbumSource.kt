package app.renlevo.android.model

/** The albums a merged album stands for; null for an album of its own. */
object AlbumSource {
    fun of(album: Album): List<String>? = MergedNames.split(album.id)
}
