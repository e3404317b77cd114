/*
 * Keeps a newest-first list of finished downloads, capped at CAPACITY, and publishes it through a
 * read-only StateFlow. Both addEntry overloads and clear synchronize on the instance, so one
 * change to the list cannot interleave with another. The field-by-field overload builds an Entry
 * with a random UUID id and hands it to the Entry overload. Each Entry works out its own status
 * text and which tracks can be retried.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.Track
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A short, in-memory list of what finished downloading this session — completed
 * or failed — so the user can see it at a glance and retry whatever fell short.
 */
class DownloadHistory {
    companion object {
        /** The most recent N finished items are kept. */
        private const val CAPACITY = 40
    }

    /** Kept under a different name so the public [entries] can be a read-only `StateFlow`. */
    private val mutableEntries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = mutableEntries.asStateFlow()

    @Synchronized
    fun addEntry(entry: Entry) {
        // The new entry goes first, and take drops the oldest past 40: with 40 held, one more
        // keeps the new entry plus the 39 newest old ones.
        mutableEntries.value = (listOf(entry) + mutableEntries.value).take(CAPACITY)
    }

    @Synchronized
    fun addEntry(
        title: String,
        outcome: Outcome,
        total: Int,
        succeeded: Int,
        failed: Int,
        coverArtId: String?,
        retryTracks: List<Track>,
        lastFailure: String? = null,
        finishedAtMs: Long = System.currentTimeMillis()
    ) {
        val entry = Entry(
            id = UUID.randomUUID().toString(),
            title = title,
            outcome = outcome,
            total = total,
            succeeded = succeeded,
            failed = failed,
            coverArtId = coverArtId,
            finishedAtMs = finishedAtMs,
            retryTracks = retryTracks,
            lastFailure = lastFailure
        )
        // This nested call takes the same instance lock again, which works because JVM monitors
        // are reentrant.
        addEntry(entry)
    }

    @Synchronized
    fun clear() {
        mutableEntries.value = emptyList()
    }

    enum class Outcome { COMPLETED, FAILED, CANCELED }

    data class Entry(
        val id: String,
        val title: String,
        val outcome: Outcome,
        private val total: Int,
        private val succeeded: Int,
        private val failed: Int,
        val coverArtId: String?,
        val finishedAtMs: Long,
        private val retryTracks: List<Track>,
        val lastFailure: String?
    ) {
        val describeStatus: String
            get() {

                return when (outcome) {
                    Outcome.COMPLETED -> "Completed 100%"
                    // A FAILED outcome with no counted failures reads as incomplete: succeeded=3,
                    // total=5 gives "Incomplete · 3/5".
                    Outcome.FAILED -> if(failed > 0) {
                        "Failed · $succeeded/$total done, $failed failed"
                    }
                    else {
                        "Incomplete · $succeeded/$total"

                    }
                    Outcome.CANCELED -> "Canceled · $succeeded/$total"
                }
            }

        val hasRetryTracks: Boolean
            get() = retryTracks.isNotEmpty()

        fun retryTracksExcluding(excluded: Set<String>): List<Track> {
            // Matches on track id, so an empty set returns every retry track.
            return retryTracks.filter { it.id !in excluded }
        }
    }
}
