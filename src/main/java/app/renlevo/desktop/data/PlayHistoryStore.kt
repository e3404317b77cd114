/*
 * Keeps a history of plays as one JSON array in a state directory, keeping at most the newest
 * 10000 entries. Each read loads and decodes the whole file on the IO dispatcher. Both lookups
 * scan from newest to oldest, so the latest matching play wins. recordPlay reloads the list,
 * appends the play, trims it and rewrites the file.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.PlaybackHelper
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PlayHistoryStore(
    private val directory: Path = AppDirectories.stateDir(),
) {
    /**
     * Ignoring unknown keys lets files that have extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun loadPlays(): List<RecordedPlay> = withContext(Dispatchers.IO) {
        // When readText yields null, the history counts as empty.
        val text = FileStore.readText(historyFile()) ?: return@withContext emptyList()
        // A file that fails to decode also reads as empty, so the next recordPlay overwrites it
        // with just the new play.
        runCatching { json.decodeFromString(ListSerializer(RecordedPlay.serializer()), text) }
            .getOrDefault(emptyList())
    }

    /**
     * Plays with a null trackId are skipped. For example, the plays [A:t1, A:null] give t1 for
     * album A.
     */
    suspend fun findTrackId(albumId: String): String? =
        loadPlays().asReversed().firstOrNull { it.albumId == albumId && it.trackId != null }?.trackId

    // Track ids are passed newest first.
    suspend fun findRecentTrackId(candidates: Collection<String>): String? =
        PlaybackHelper.firstMatchingTrackId(
            loadPlays().asReversed().map { it.trackId },
            candidates,
        )

    suspend fun recordPlay(play: RecordedPlay) {
        withContext(Dispatchers.IO) {
            val current = loadPlays()
            val next = current + play
            // Trimming from the front keeps the newest plays: with 10000 stored, adding one drops
            // the oldest.
            val kept = next.takeLast(MAX_HISTORY)
            FileStore.writeText(
                historyFile(),
                json.encodeToString(ListSerializer(RecordedPlay.serializer()), kept),
            )
        }
    }

    private fun historyFile(): Path = directory.resolve("play-history.json")

    private companion object {
        const val MAX_HISTORY = 10000
    }
}
