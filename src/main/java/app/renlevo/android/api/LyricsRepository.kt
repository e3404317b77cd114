package app.renlevo.android.api

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.LyricsTextHeuristics
import app.renlevo.android.model.Track
import app.renlevo.android.model.ArtistTitleMatcher
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext

/**
 * Lyrics lookup: the server first (the song's file, then the agent), LRCLIB as a fallback,
 * and an explicit refresh.
 *
 * Server results (hits and misses) and LRCLIB results are kept in separate in-memory caches,
 * both trimmed to [capacity] entries. A remembered server miss expires after [missLifetimeMs].
 *
 * Lyric lines for an artist/title pair ([fetchLyricLines]): each lookup candidate is
 * first matched against the library search and its lyrics are fetched; when
 * none of them yields lyrics, the third-party source (LrcLib) is tried if it
 * is enabled. Results are cached per lowercase `artist|title` key.
 */
class LyricsRepository(
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val capacity: Int = 200,
  private val missLifetimeMs: Long = 10 * 60_000L,
  private val search: suspend (String) -> List<Track> = { emptyList() },
  private val libraryLyric: suspend (Track) -> Lyrics? = { null },
  private val thirdPartyEnabled: () -> Boolean = { false },
  private val thirdPartyFetch: suspend (String, String) -> Lyrics? = { _, _ -> null },
) {
  private val resultCache = LinkedHashMap<String, CacheEntry>()
  private val lyricsCache = LinkedHashMap<String, Lyrics?>()

  enum class RefreshOutcome { REFRESHED, NOTHING_FOUND, UNREACHABLE }

  data class RefreshResult(val outcome: RefreshOutcome, val lyrics: Lyrics?)

  /** One delivered refresh, emitted on [refreshFlow]. */
  data class Refreshed(val trackId: String, val lyrics: Lyrics)
  private data class CacheEntry(val lyrics: Lyrics?, val storedAtMs: Long)

  /** Clear the remembered lyrics. */
  fun clearCaches() {
    synchronized(resultCache) { resultCache.clear() }
    synchronized(lyricsCache) { lyricsCache.clear() }
  }

  @Volatile
  private var currentTrackId: String? = null

  /** Clear the caches only when a different track id arrives, so repeated lookups for the
   * same track keep the cached lyrics. */
  private fun switchTrack(trackId: String?) {
    if (trackId == null) return
    // Serialises concurrent switches so that only one clear follows a change of track.
    synchronized(this) {
      val previous = currentTrackId
      currentTrackId = trackId
      // The first track seen (previous null) clears nothing. A null hint never clears anything.
      if (previous != null && previous != trackId) clearCaches()
    }
  }

  /** Whether the server's lyrics of [trackId] are remembered. */
  fun isCached(trackId: String): Boolean = synchronized(resultCache) { resultCache[trackId]?.lyrics != null }

  /** Remembers [lyrics] as [trackId]'s, as a fetch that found them does (`SaveLyricsAction`). */
  fun save(trackId: String, lyrics: Lyrics) = cacheResult(trackId, lyrics)

  private fun lookupCache(trackId: String): LyricsResult {
    synchronized(resultCache) {
      // Here Failed means "nothing usable remembered", which makes fetchLyrics query the server.
      val entry = resultCache[trackId] ?: return LyricsResult.Failed
      entry.lyrics?.let { return LyricsResult.Found(it) }
      // Only misses expire: with the default 600000 ms, a miss stored at 1000 answers Empty until
      // 601000. After that it is removed and reported as Failed, so the server is asked again.
      if (clock() - entry.storedAtMs < missLifetimeMs) return LyricsResult.Empty
      resultCache.remove(trackId)
      return LyricsResult.Failed
    }
  }

  private fun cacheResult(trackId: String, lyrics: Lyrics?) {
    synchronized(resultCache) {
      resultCache[trackId] = CacheEntry(lyrics, clock())
      trimToCapacity(resultCache)
    }
  }

  private fun <T> trimToCapacity(map: LinkedHashMap<String, T>) {
    val iterator = map.entries.iterator()
    // Entries leave in insertion order, oldest first. Re-putting an existing key keeps its place,
    // so with capacity 200 the 201st insert evicts the first-inserted track.
    while (map.size > capacity && iterator.hasNext()) {
      iterator.next(); iterator.remove()
    }
  }

  private fun logResult(source: String, artist: String?, lyrics: Lyrics?) {
    val first = lyrics?.rawLines?.firstOrNull()?.text ?: ""
    println("[lyrics] $source for ${artist ?: "?"}, ${lyrics?.rawLines?.size ?: 0} lines, first: $first")
  }

  /**
   * Resolve lyrics for [trackId]: the server's lyrics, then LRCLIB as a fallback when
   * [client] is supplied.
   *
   * [title]/[artist]: the server-agent lookup parameters; blank values count as missing.
   *
   * [album]/[duration] are hints forwarded to the LRCLIB fallback.
   *
   * Caches the result (hit or miss) and clears the caches when [currentTrackIdHint] changes.
   */
  suspend fun fetchLyrics(
    api: SubsonicApi,
    trackId: String,
    title: String?,
    artist: String?,
    album: String? = null,
    duration: Int? = null,
    client: LrcLibClient? = null,
    currentTrackIdHint: String? = null,
  ): Lyrics? {
    switchTrack(currentTrackIdHint)
    val cleanTitle = title?.takeIf { it.isNotBlank() }
    val cleanArtist = artist?.takeIf { it.isNotBlank() }

    val cached = lookupCache(trackId)
    if (cached is LyricsResult.Found) {
      logResult("SERVER (remembered)", cleanArtist, cached.value); return cached.value
    }
    // A remembered Empty skips the server and goes straight to the LRCLIB fallback.
    if (cached is LyricsResult.Failed) {
      val result = resolveLyrics(api, trackId, cleanTitle, cleanArtist)
      when (result) {
        is LyricsResult.Found -> { cacheResult(trackId, result.value); return result.value }
        LyricsResult.Empty -> cacheResult(trackId, null)
        // A failed lookup is not cached, so the next call asks the server again.
        LyricsResult.Failed -> Unit
      }
    }

    // LRCLIB fallback (only when the caller supplied a client and the server had none).
    if (client == null) {
      logResult("nothing anywhere (lrclib off)", cleanArtist, null); return null
    }
    val remembered = synchronized(lyricsCache) {
      // The list separates a remembered LRCLIB miss (a null element) from a track never looked up
      // (an empty list).
      if (lyricsCache.containsKey(trackId)) listOf(lyricsCache[trackId]) else emptyList()
    }
    if (remembered.isNotEmpty()) {
      val lyrics = remembered[0]
      logResult(if (lyrics != null) "LRCLIB (remembered)" else "nothing anywhere (remembered)", cleanArtist, lyrics)
      return lyrics
    }

    val result = withContext(Dispatchers.IO) {
      searchLrcLib(client, cleanArtist, cleanTitle, album, duration)
    }
    // Lyrics without words count as a miss and are cached as null.
    val found = result.lyricsOrNull?.takeIf { !it.hasNoWords }
    // A failed request is not remembered, so a later lookup tries again.
    if (result !is LyricsResult.Failed) {
      synchronized(lyricsCache) {
        lyricsCache[trackId] = found
        trimToCapacity(lyricsCache)
      }
    }
    val lyrics = found
    logResult(if (lyrics != null) "LRCLIB" else "nothing anywhere", cleanArtist, lyrics)
    return lyrics
  }

  /**
   * Manually refresh lyrics: always re-queries the server (and LRCLIB when the server has
   * none and [client] is supplied), bypassing the caches.
   *
   * - If the refresh finds lyrics, they're cached, handed to [onRefreshed], emitted on
   *   [refreshFlow] and returned with [RefreshOutcome.REFRESHED].
   * - If nothing is found, the previous lyrics ([fetch]'s result, else the remembered server
   *   hit) are returned with [RefreshOutcome.NOTHING_FOUND], or with
   *   [RefreshOutcome.UNREACHABLE] when neither the server nor LRCLIB answered.
   */
  suspend fun refreshLyrics(
    api: SubsonicApi?,
    trackId: String,
    title: String?,
    artist: String?,
    album: String? = null,
    duration: Int? = null,
    client: LrcLibClient? = null,
    currentTrackIdHint: String? = null,
    fetch: suspend () -> Lyrics? = { null },
    onRefreshed: suspend (Lyrics) -> Unit = {},
  ): RefreshResult {
    switchTrack(currentTrackIdHint)
    val cleanTitle = title?.takeIf { it.isNotBlank() }
    val cleanArtist = artist?.takeIf { it.isNotBlank() }

    val previous = (lookupCache(trackId) as? LyricsResult.Found)?.value
    // Runs before the server is re-queried. Its result takes precedence over the remembered server
    // hit.
    val finalPrevious = fetch() ?: previous

    // Re-query the server deliberately even when the automatic cache was Empty.
    val server = if (api == null) LyricsResult.Failed else {
      resolveLyrics(api, trackId, cleanTitle, cleanArtist)
    }

    var lrcLib: Lyrics? = (server as? LyricsResult.Found)?.value
    val serverReached = server !is LyricsResult.Failed
    var lrcLibChecked = false
    var fromLrcLib = false
    if (lrcLib == null && client != null) {
      // Server has nothing, so ask LRCLIB. A failing request leaves the LRCLIB cache empty
      // rather than remembering a temporary network/service problem.
      synchronized(lyricsCache) {
        // The old entry is removed before the request, so a failed request leaves no entry at all.
        lyricsCache.remove(trackId)
      }
      val v = withContext(Dispatchers.IO) {
        refreshFromLrcLib(client, cleanArtist, cleanTitle, album, duration)
      }
      if (v !is LyricsResult.Failed) {
        lrcLibChecked = true
        val found = v.lyricsOrNull?.takeIf { !it.hasNoWords }
        synchronized(lyricsCache) {
          lyricsCache[trackId] = found
          trimToCapacity(lyricsCache)
        }
        if (found != null) {
          lrcLib = found
          fromLrcLib = true
        }
      }
    }

    val refreshed = lrcLib
    if (refreshed == null) {
      logResult("refresh found nothing", cleanArtist, null)
      // UNREACHABLE needs both sources silent: a server that answered with nothing, or an LRCLIB
      // answer without words, gives NOTHING_FOUND.
      val outcome = if (!serverReached && !lrcLibChecked) RefreshOutcome.UNREACHABLE else RefreshOutcome.NOTHING_FOUND
      return RefreshResult(outcome, finalPrevious)
    }
    // A server hit is remembered as a hit. An LRCLIB hit after a reachable server is remembered as
    // a server miss, so fetchLyrics skips the server and reads the LRCLIB cache. With the server
    // unreachable, its entry is dropped so the next lookup asks it again.
    if (!fromLrcLib) {
      cacheResult(trackId, refreshed)
    } else if (serverReached) {
      cacheResult(trackId, null)
    } else {
      synchronized(resultCache) { resultCache.remove(trackId) }
    }
    logResult(
      if (fromLrcLib) "LRCLIB (refresh)" else "SERVER (refresh)",
      cleanArtist,
      refreshed,
    )
    onRefreshed(refreshed)
    // The emit result is ignored: a dropped event still leaves the refresh returned and passed to
    // onRefreshed.
    refreshEvents.tryEmit(Refreshed(trackId, refreshed))
    return RefreshResult(RefreshOutcome.REFRESHED, refreshed)
  }

  /**
   * Server lookup: the song's own lyrics first, then the agent by title and artist, with
   * one delayed retry of the agent when [retryAgent] is set.
   */
  private suspend fun resolveLyrics(
    api: SubsonicApi,
    trackId: String,
    title: String?,
    artist: String?,
    retryAgent: Boolean = true,
  ): LyricsResult {
    // Stays Empty unless the song-id lookup failed with a non-client error. Agent misses then fall
    // back to it, so that failure is reported as Failed and never cached as a miss.
    var sawReal: LyricsResult = LyricsResult.Empty
    try {
      val byId = api.getLyricsById(trackId)
      if (byId != null && !byId.hasNoWords) {
        val lines = byId.rawLines.map { it.text }
        if (LyricsTextHeuristics.isInstrumentalOnly(lines)) {
          logResult("FILE instrumental marker, no lyrics", artist, byId)
          return LyricsResult.Empty
        } else {
          logResult("FILE (getLyricsBySongId)", artist, byId); return LyricsResult.Found(byId)
        }
      }
    } catch (e: CancellationException) { throw e }
      catch (e: Exception) { if (!isClientError(e)) sawReal = LyricsResult.Failed }

    // Without both title and artist the agent cannot be asked.
    if (title == null || artist == null) return sawReal

    val tried = queryAgent(api, title, artist)
    when (tried) {
      is LyricsResult.Found -> { logResult("AGENT (getLyrics)", artist, tried.value); return tried }
      // An agent failure overrides an Empty from the song-id lookup.
      LyricsResult.Failed -> return LyricsResult.Failed
      LyricsResult.Empty -> Unit
    }
    if (!retryAgent) return sawReal

    // Grace pause, then one retry of the agent.
    delay(1_200)
    val retried = queryAgent(api, title, artist)
    return when (retried) {
      is LyricsResult.Found -> { logResult("AGENT after the plugin grace", artist, retried.value); retried }
      LyricsResult.Failed -> LyricsResult.Failed
      LyricsResult.Empty -> sawReal
    }
  }

  /** One LRCLIB lookup; no match is [LyricsResult.Empty]. */
  private fun searchLrcLib(client: LrcLibClient, artist: String?, title: String?, album: String?, duration: Int?): LyricsResult =
    when (val r = client.lookup(title, artist, album, duration)) {
      is LrcLibResult.Found -> LyricsResult.Found(r.lyrics)
      LrcLibResult.NotFound -> LyricsResult.Empty
      LrcLibResult.Failed -> LyricsResult.Failed
    }

  private fun refreshFromLrcLib(client: LrcLibClient, artist: String?, title: String?, album: String?, duration: Int?): LyricsResult =
    searchLrcLib(client, artist, title, album, duration)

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

    val candidates = ArtistTitleMatcher.lookupCandidates(artist, title)

    for (candidate in candidates) {
      val songs = try {
        search("${candidate.artist} ${candidate.title}")
      } catch (c: CancellationException) {
        throw c
      } catch (e: Exception) {
        emptyList()
      }
      val match = ArtistTitleMatcher.findMatchingTrack(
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
    var fetchFailed = false
    for (candidate in candidates) {
      if (lrcLines != null) break
      coroutineContext.ensureActive()
      val fetched = try {
        thirdPartyFetch(candidate.artist, candidate.title)
      } catch (c: CancellationException) {
        throw c
      } catch (e: Exception) {
        fetchFailed = true
        null
      }
      lrcLines = fetched?.let { extractLines(it) }
    }
    coroutineContext.ensureActive()
    // A null result is cached too, so a key with no lyrics from any source is not looked up
    // again, unless a fetch failed, in which case the key is tried again later.
    if (lrcLines != null || !fetchFailed) mutex.withLock { cache[cacheKey] = lrcLines }
    return lrcLines
  }

  /** One agent lookup by title and artist; client errors count as no lyrics. */
  private suspend fun queryAgent(api: SubsonicApi, title: String, artist: String): LyricsResult {
    val agent: Lyrics = try {
      api.getLyricsByArtistTitle(artist, title) ?: return LyricsResult.Empty
    } catch (e: CancellationException) { throw e }
      catch (e: Exception) { return if (isClientError(e)) LyricsResult.Empty else LyricsResult.Failed }
    if (agent.hasNoWords) return LyricsResult.Empty
    // Only an answer matching the requested title and artist is used.
    if (!agent.matches(artist, title)) return LyricsResult.Empty
    // Filler answers (decorative or instrumental-only) are refused.
    val lines = agent.rawLines.map { it.text }
    if (LyricsTextHeuristics.isMostlyDecorative(lines) || LyricsTextHeuristics.isInstrumentalOnly(lines)) {
      logResult("AGENT answer REFUSED as filler", artist, agent); return LyricsResult.Empty
    }
    return LyricsResult.Found(agent)
  }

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
              trackName = title,
              artistName = artist,
              albumName = null,
              durationSeconds = null,
            )
          }
        }
      },
    )

    /**
     * Shared by every instance. tryEmit drops the event when the 16-slot buffer is full, and with
     * no subscribers the event is simply discarded.
     */
    private val refreshEvents = MutableSharedFlow<Refreshed>(extraBufferCapacity = 16)
    val refreshFlow: SharedFlow<Refreshed> = refreshEvents
    fun isClientError(e: Throwable): Boolean = when (e) {
    is ApiErrors.ServerErrorException -> true
    is ApiErrors.HttpStatusException -> e.code in 400..499
    else -> false
  }
  }
}
