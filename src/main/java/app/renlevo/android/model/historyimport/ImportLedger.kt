package app.renlevo.android.model.historyimport

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * What the user has already brought over: the keys of imported plays, the
 * play times of each song, and the names of imported playlists.
 *
 * Plays are kept per song in whole seconds. Playlists are kept by name.
 */
class ImportLedger private constructor(
  private val keys: HashSet<String>,
  private val plays: HashMap<String, MutableList<Long>>,
  private val playlists: HashSet<String>,
) {
  constructor() : this(HashSet(), HashMap(), HashSet())

  /** Serializable snapshot of the ledger. */
  @Serializable
  data class Stored(
    val keys: List<String> = emptyList(),
    val plays: Map<String, List<Long>> = emptyMap(),
    val playlists: List<String> = emptyList(),
  )

  fun hasKey(key: String): Boolean = key in keys

  /** True when there is already a play of [songId] recorded within 90 seconds of [whenMs]. */
  fun hasPlayNear(songId: String, whenMs: Long): Boolean {
    val times = plays[songId] ?: return false
    // Stored seconds are scaled back to milliseconds, so the 90 s window is inclusive but loses
    // sub-second precision: stored 1000 matches 1_090_000 ms, not 1_090_001.
    return times.any { abs(it * 1000 - whenMs) <= 90_000L }
  }

  fun addPlay(scrobble: PlannedScrobble) {
    keys += scrobble.ledgerKey
    // Truncates to whole seconds, so 1_234_999 ms is kept as 1234. Repeat plays of a song are all
    // kept.
    plays.getOrPut(scrobble.songId) { mutableListOf() }.add(scrobble.timeMilliseconds / 1000)
  }

  fun hasPlaylist(name: String): Boolean = name in playlists

  fun addPlaylist(name: String) {
    playlists += name
  }

  fun toStored(): Stored = Stored(
    keys = keys.toList(),
    plays = plays.mapValues { (_, values) -> values.toList() },
    playlists = playlists.toList(),
  )

  companion object Factory {
    fun restore(stored: Stored): ImportLedger = ImportLedger(
      keys = HashSet(stored.keys),
      plays = HashMap<String, MutableList<Long>>().apply {
        // Copies each list so later addPlay calls never change the lists held by stored.
        stored.plays.forEach { (songId, times) -> put(songId, times.toMutableList()) }
      },
      playlists = HashSet(stored.playlists),
    )
  }
}
