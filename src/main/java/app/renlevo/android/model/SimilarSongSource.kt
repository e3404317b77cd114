package app.renlevo.android.model

/**
 * A source of songs like a seed song (AudioMuse's sonic similarity, or Last.fm's similar tracks),
 * as [FallbackSimilarSource] picks between two of them; [getProvider] names the one that answers.
 */
interface SimilarSongSource<C> {
    suspend fun loadItems(songSeed: SongSeed?, serverUrl: String?): List<C>

    fun getProvider(): String?
}
