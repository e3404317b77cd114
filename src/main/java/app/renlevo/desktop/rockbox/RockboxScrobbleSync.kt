/*
 * Finds a play log on a mounted device, parses it into plays, and for each play searches the
 * server for a track id and scrobbles it with its local play time converted to millis. Progress
 * goes out through a StateFlow that callers observe, and an unfinished state also blocks a second
 * run. The set of submitted play keys is loaded from a JSON file before the loop. It is written
 * back after the loop, or before cancellation is rethrown, so work done so far is kept.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.data.FileStore
import java.io.File
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Back-dated scrobble syncback to Navidrome: while a device is mounted, reads what it
 * played (its `.scrobbler.log`, or as a fallback the `playback.log` history) and submits
 * those as plays to your Navidrome, with the time they happened.
 *
 * Dedupe: each successfully submitted play is recorded by [RockboxLibraryMatcher.playKey]
 * in an on-disk set, so re-mounting the same device doesn't submit a play twice unless
 * `force` is set, while unmatched or failed plays stay eligible for a retry later.
 */
class RockboxScrobbleSync(
    private val cacheFile: File,
) {
    /**
     * With ignoreUnknownKeys set, a cache file that carries extra fields still decodes instead of
     * falling back to an empty set.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val mutableState = MutableStateFlow<RockboxSyncbackProgress?>(null)
    val state: StateFlow<RockboxSyncbackProgress?> = mutableState

    /**
     * True only while a run has published unfinished progress; null (never run, or cancelled) and
     * finished states both allow a new run.
     */
    val isInProgress: Boolean get() = mutableState.value?.finished == false

    suspend fun syncScrobbles(device: RockboxDevice, api: SubsonicApi, force: Boolean = false) {
        if (isInProgress) return
        val nowSecs = System.currentTimeMillis() / 1000
        // The device root is checked before the Rockbox folder, and the first file that exists is
        // used.
        val scrobbler = listOf(
            File(device.mountDir, ".scrobbler.log"),
            File(device.rockboxDir, ".scrobbler.log"),
        ).firstOrNull { it.exists() }
        // Read failures become null; the scrobbler log is used only if it yields at least one
        // play, otherwise playback.log is tried, and if neither gives anything the list is empty.
        val plays = scrobbler?.runCatching { readText() }?.getOrNull()
            ?.let { RockboxLibraryMatcher.parseRecentTabPlays(it, nowSecs) }
            ?.takeIf { it.isNotEmpty() }
            ?: File(device.rockboxDir, "playback.log")
                .takeIf { it.exists() }
                ?.runCatching { readText() }?.getOrNull()
                ?.let { RockboxLibraryMatcher.parseRecentColonPlays(it, nowSecs) }
                .orEmpty()
        // Publishing a finished state with total 0 lets the hint show while keeping isInProgress
        // false; the key file is not touched.
        if (plays.isEmpty()) {
            mutableState.value = RockboxSyncbackProgress(
                total = 0, finished = true,
                summary = "No scrobble-worthy plays found in the Rockbox log yet. Turn on " +
                    "Playback Settings > Logging, or run the last.fm scrobbler plugin, and play some tracks.",
            )
            return
        }

        val submitted = loadSubmittedKeys().toMutableSet()
        val zone = ZoneId.systemDefault()
        var ok = 0
        var skipped = 0
        var unmatched = 0
        var failed = 0
        val failures = mutableListOf<String>()
        for ((i, p) in plays.withIndex()) {
            // processed counts plays before the current one, so the first play reports 0 of N.
            mutableState.value = RockboxSyncbackProgress(total = plays.size, processed = i, currentName = p.title)
            val key = RockboxLibraryMatcher.playKey(p)
            // With force the check is skipped, but successful keys are still added, so a forced
            // run updates the set.
            if (!force && key in submitted) {
                skipped++
                continue
            }
            val id = findSongId(p, api)
            // The key is not recorded, so a later mount tries this play again.
            if (id == null) {
                unmatched++
                failures += "${p.title} (${p.artist}): no match"
                continue
            }
            try {
                api.scrobble(
                    id = id,
                    submission = true,
                    time = RockboxLibraryMatcher.localSecondsToMillis(p.timeSeconds, zone),
                )
                ok++
                submitted += key
            } catch (e: Throwable) {
                // Keys gained so far are saved, and state is reset to null so a later call is not
                // blocked, before the cancellation is passed on.
                if (e is CancellationException) {
                    saveSubmittedKeys(submitted)
                    mutableState.value = null
                    throw e
                }
                failed++
                failures += "${p.title}: will retry"
            }
        }
        saveSubmittedKeys(submitted)
        val summary = buildString {
            // For example ok=1, skipped=2 gives "Submitted 1 new play to your Navidrome, 2 already
            // synced (skipped)."
            append("Submitted ").append(ok).append(if (ok == 1) " new play to your Navidrome" else " new plays to your Navidrome")
            if (skipped > 0) append(", ").append(skipped).append(" already synced (skipped)")
            if (unmatched > 0) append(", ").append(unmatched).append(" not matched")
            if (failed > 0) append(", ").append(failed).append(if (failed == 1) " submit failed (will retry)" else " submit failures (will retry)")
            append(".")
        }
        mutableState.value = RockboxSyncbackProgress(
            total = plays.size, processed = plays.size, finished = true,
            summary = summary, lines = failures, submitted = ok,
        )
    }

    private suspend fun findSongId(play: RockboxLibraryMatcher.Play, api: SubsonicApi): String? {
        // The search uses the title alone with up to 40 songs, and findMatchingTrackId chooses
        // among them; any search error yields null, which the caller counts as unmatched rather
        // than failed.
        val results = kotlin.runCatching {
            api.search(play.title, artistCount = 0, albumCount = 0, songCount = 40)
        }.getOrNull() ?: return null
        return RockboxLibraryMatcher.findMatchingTrackId(play, results.tracks)
    }

    // ---------- persistence of the "already synced" set ----------

    private fun loadSubmittedKeys(): Set<String> =
        runCatching { json.decodeFromString(SubmittedKeys.serializer(), cacheFile.readText()).keys.toSet() }
            .getOrDefault(emptySet())

    /**
     * Write errors are swallowed by runCatching; keys whose prefix is not a number sort as 0 and
     * are the first dropped once the set passes the cap.
     */
    private fun saveSubmittedKeys(keys: Set<String>) = runCatching {
        cacheFile.parentFile?.mkdirs()
        // Keep the newest MAX_KEYS only, ordered by the leading epoch-second field of each key.
        val trimmed = keys
            .sortedWith(compareByDescending { it.substringBefore('|').toLongOrNull() ?: 0L })
            .take(MAX_KEYS)
        FileStore.writeText(cacheFile.toPath(), json.encodeToString(SubmittedKeys.serializer(), SubmittedKeys(trimmed)))
    }

    @Serializable
    private data class SubmittedKeys(val keys: List<String> = emptyList())

    private companion object {
        const val MAX_KEYS = 8000
    }
}
