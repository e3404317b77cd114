/*
 * Stores a saved playback queue and the last ended track together as one JSON object in a single
 * file. Each public call reads the whole object, replaces one part, and writes it all back, so
 * saving the queue keeps the ended-track data and the reverse. A failed read falls back to
 * defaults, and a failed write is dropped without an error.
 */
package app.renlevo.android.model

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SavedQueueFile(private val file: File) {
    private val json = Json {
        // A file with keys that Contents lacks still decodes, instead of failing and falling back
        // to defaults.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    @Serializable
    private data class Contents(
        val queue: LocalSavedQueue = LocalSavedQueue(),
        val endedTrackId: String? = null,
        val endedAtMillis: Long = 0L
    )

    @Synchronized
    private fun readContents(): Contents = try {
        /**
         * A missing file, or any read or decode error, yields an empty Contents: an empty queue
         * and no ended track.
         */
        if (!file.isFile) Contents()
        else json.decodeFromString<Contents>(file.readText())
    } catch (e: Throwable) {
        Contents()
    }

    @Synchronized
    private fun writeContents(contents: Contents) {
        try {
            file.parentFile?.mkdirs()
            // Write to a temporary file first; copy its text over if the rename fails.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.encodeToString(contents))
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        } catch (e: Throwable) {
        }
    }

    fun loadQueue(): LocalSavedQueue = readContents().queue

    fun saveQueue(
        tracks: List<Track>,
        currentIndex: Int,
        windowOffset: Long,
        savedAtEpochMs: Long = System.currentTimeMillis(),
        repeatMode: RepeatMode = RepeatMode.OFF
    ) {
        // An empty track list leaves the stored queue as it is rather than clearing it.
        if (tracks.isEmpty()) return
        val queue = LocalSavedQueue.createWindow(
            tracks,
            currentIndex,
            windowOffset,
            savedAtMillis = savedAtEpochMs,
            repeatMode = repeatMode
        )
        writeContents(readContents().copy(queue = queue))
    }

    fun updateRepeatMode(repeatMode: RepeatMode) {
        val contents = readContents()
        // Skips the disk write when no queue is saved or the mode is already set.
        if (contents.queue.tracks.isEmpty() || contents.queue.repeatMode == repeatMode) return
        writeContents(contents.copy(queue = contents.queue.copy(repeatMode = repeatMode)))
    }

    fun markTrackEnded(trackId: String, atMillis: Long = System.currentTimeMillis()) {
        writeContents(readContents().copy(endedTrackId = trackId, endedAtMillis = atMillis))
    }

    fun getEndedTrack(): PlaybackEndPolicy.EndedWithStop? {
        val contents = readContents()
        // No ended track means null; a stored id is returned with its time.
        val id = contents.endedTrackId ?: return null
        return PlaybackEndPolicy.EndedWithStop(trackId = id, atMillis = contents.endedAtMillis)
    }
}
