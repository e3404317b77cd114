package app.renlevo.android.api

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackMatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Looks up lyric lines for an artist/title pair. Each lookup candidate is
 * first matched against the library search and its lyrics are fetched; when
 * none of them yields lyrics, the third-party source (LrcLib) is tried if it
 * is enabled. Results are cached per lowercase `artist|title` key.
 */
class LyricsRepository(
    private val search: suspend (String) -> List<Track>,
    private val libraryLyric: suspend (Track) -> Lyrics?,
    private val thirdPartyEnabled: () -> Boolean,
    private val thirdPartyFetch: suspend (String, String) -> Lyrics?,
) {
    companion object {
        fun extractLines(lyrics: Lyrics): List<String>? {
            val lines = lyrics.lines.map { it.text }
            // An empty line list also returns null, because all() is true on empty input, so
            // lyrics with only blank lines count as no lyrics.
            return if (lines.all { it.isBlank() }) null else lines
        }

        fun create(
            api: () -> SubsonicApi?,
            libraryLyric: suspend (Track) -> Lyrics?,
            lrcLibClient: () -> LrcLibClient?,
        ) = LyricsRepository(
            search = { query -> api()?.loadSongs(query, 0, 0, 10)?.tracks ?: emptyList() },
            libraryLyric = libraryLyric,
            thirdPartyEnabled = { lrcLibClient() != null },
            thirdPartyFetch = { artist, title ->
                lrcLibClient()?.let { client ->
                    withContext(Dispatchers.IO) {
                        client.fetchLyrics(
                            track = title,
                            artist = artist,
                            album = null,
                            duration = null,
                        )
                    }
                }
            },
        )
    }

    private val cache = HashMap<String, List<String>?>()
    private val mutex = Mutex()

    suspend fun fetchLyricLines(artist: String?, title: String): List<String>? {
        if (artist.isNullOrBlank() || title.isBlank()) return null
        // For example, "ABBA" and "Waterloo" give the key "abba|waterloo".
        val cacheKey = artist.lowercase() + "|" + title.lowercase()
        mutex.withLock {
            // containsKey tells a cached miss (null) apart from a key never looked up. The lock is
            // released before any network call, so two lookups of one key can both fetch, and the
            // last write wins.
            if (cache.containsKey(cacheKey)) return cache[cacheKey]
        }

        val candidates = TrackMatcher.lookupCandidates(artist, title)

        for (candidate in candidates) {
            val songs = try {
                search("${candidate.artist} ${candidate.title}")
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                emptyList()
            }
            val match = TrackMatcher.findMatchingTrack(
                tracks = songs,
                artist = candidate.artist,
                title = candidate.title,
                false,
            ) ?: continue

            val lyrics = try {
                libraryLyric(match)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                null
            }
            val librarianLines = lyrics?.let { extractLines(it) }
            if (librarianLines != null) {
                mutex.withLock { cache[cacheKey] = librarianLines }
                return librarianLines
            }
        }

        // Checks for cancellation so a cancelled lookup does not go on to a third-party fetch or
        // cache a false miss.
        coroutineContext.ensureActive()

        if (!thirdPartyEnabled()) {
            // Not cached here, so enabling the third-party source later still retries this key.
            return null
        }

        var lrcLines: List<String>? = null
        for (candidate in candidates) {
            if (lrcLines != null) break
            coroutineContext.ensureActive()
            val fetched = try {
                thirdPartyFetch(candidate.artist, candidate.title)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                null
            }
            lrcLines = fetched?.let { extractLines(it) }
        }
        coroutineContext.ensureActive()
        // A null result is cached too, so a key with no lyrics from any source is not looked up
        // again.
        mutex.withLock { cache[cacheKey] = lrcLines }
        return lrcLines
    }
}
