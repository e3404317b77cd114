/*
 * Delegates similar-song loading to the primary source when preferPrimary returns true and a
 * primary exists, otherwise to the fallback, and getProvider reports the chosen source's label.
 */
package app.renlevo.android.model

class FallbackSimilarSource<C>(
    private val preferPrimary: () -> Boolean,
    private val primary: SimilarSongSource<C>?,
    private val fallback: SimilarSongSource<C>?,
) : SimilarSongSource<C> {

    private fun selectSource(): Pair<SimilarSongSource<C>, String>? {
        if (preferPrimary() && primary != null) {
            return primary to "AudioMuse"
        }
        if (fallback != null) {
            return fallback to "Last.fm"
        }
        return null
    }

    override suspend fun loadItems(
        songSeed: SongSeed?,
        serverUrl: String?,
    ): List<C> {
        // Throws IllegalStateException when neither source is available.
        val selected = selectSource()
            ?: error("no similar-songs source")
        return selected.first.loadItems(songSeed, serverUrl)
    }

    override fun getProvider(): String? = selectSource()?.second
}
