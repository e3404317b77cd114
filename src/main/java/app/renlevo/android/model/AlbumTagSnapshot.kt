package app.renlevo.android.model

/** Tag values, grouped by name. */
data class AlbumTagSnapshot(private val byName: Map<String, List<AlbumTagValue>>) {
    /** The names, sorted with the same comparison as the artist index. */
    fun sortedNames(): List<String> = byName.keys.sortedWith(ArtistIndexBuilder::compareNames)

    /** An unknown name is simply an empty list, not a mistake. */
    fun tagsFor(albumName: String): List<AlbumTagValue> = byName[albumName].orEmpty()
}
