package app.renlevo.android.api

import app.renlevo.android.model.LocalIdFactory
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Bounded store of playlist additions that could not be sent, and their drain.
 *
 * Two kinds of entry:
 *  - a plain **add** to an existing playlist (`playlistId` addressable);
 *  - a **create** (`isCreate`), whose id is unknown until it succeeds.
 *    Entries for that playlist therefore carry a local placeholder id that is
 *    rewritten once the playlist actually exists.
 *
 * Thread-safe: every mutation goes through [lock].
 */
class PlaylistAddQueue(
    private val store: PendingPlaylistAddStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) {
    private val lock = Any()
    private var syncing = false

    /** Thrown for an add whose playlist's queued create failed earlier in the same drain. */
    private class PlaylistNotCreatedException(localId: String) :
        IllegalStateException("The playlist $localId was never created")

    /** Snapshot of the queued entries. */
    fun pending(): List<PendingPlaylistAdd> = synchronized(lock) { store.load() }

    // Loads the whole store just to test for emptiness.
    fun hasPending(): Boolean = pending().isNotEmpty()

    /** Queue a plain add. */
    fun enqueueAdd(playlistId: String, songIds: List<String>) {
        append(
            PendingPlaylistAdd(
                id = idGenerator(),
                playlistId = playlistId,
                songIds = songIds,
                queuedAtMs = clock(),
            )
        )
    }

    /** Queue the creation of a playlist and its initial songs, under a local id. */
    fun enqueueCreate(
        localId: String,
        name: String,
        songIds: List<String>,
        comment: String?,
        isPublic: Boolean?,
    ) {
        append(
            PendingPlaylistAdd(
                id = idGenerator(),
                playlistId = localId,
                songIds = songIds,
                queuedAtMs = clock(),
                createName = name,
                createComment = comment,
                createIsPublic = isPublic,
            )
        )
    }

    private fun append(entry: PendingPlaylistAdd) {
        synchronized(lock) {
            val all = store.load() + entry
            // Beyond the cap, the oldest entries are dropped.
            store.save(if (all.size > MAX_PENDING) all.drop(all.size - MAX_PENDING) else all)
        }
    }

    // --------------------------------------------------------------- sending

    /**
     * Create a playlist now. When the failure is an unreachable server, the create
     * is queued under a freshly minted local id instead, which is returned.
     */
    suspend fun submitCreate(
        name: String,
        songIds: List<String>,
        comment: String? = null,
        isPublic: Boolean? = null,
        mintLocalId: () -> String = LocalIdFactory::newLocalId,
        create: suspend () -> String,
    ): CreateOutcome {
        val error = try {
            return CreateOutcome.Created(create())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e
        }
        // Only an unreachable server queues the create; any other error is returned to the caller.
        if (!NetworkErrorClassifier.isUnreachable(error)) return CreateOutcome.Failed(error)
        val localId = mintLocalId()
        enqueueCreate(localId, name, songIds, comment, isPublic)
        return CreateOutcome.Queued(localId)
    }

    /** Send an add, queueing it when the send cannot go through. */
    suspend fun submitAdd(playlistId: String, songIds: List<String>, send: suspend () -> Unit): SendState =
        SafeRunner.runSafely({ enqueueAdd(playlistId, songIds) }, send)

    // ----------------------------------------------------------------- drain

    /**
     * Send every queued entry, in order. Returns `null` when a drain is already
     * running or nothing is queued. Sent entries leave the queue; remaining adds
     * whose playlist got created are rewritten to the remote id.
     */
    suspend fun drain(
        adder: PlaylistSongAdder,
        create: (suspend (PendingPlaylistAdd) -> String?)?,
        onCreateLost: () -> Unit,
        onPlaylistCreated: suspend (localId: String, remoteId: String) -> Unit,
    ): BatchSender.BatchResult<PendingPlaylistAdd>? {
        val snapshot = synchronized(lock) {
            // Returning here leaves syncing untouched, so a drain that finds another one running,
            // or an empty store, never clears the other drain's flag.
            if (syncing) return null
            val pending = store.load()
            if (pending.isEmpty()) return null
            syncing = true
            pending
        }
        // Local id -> remote id of the creates that succeeded in this drain.
        val createdIds = LinkedHashMap<String, String>()
        // Local ids of the creates that were lost in this drain.
        val lostCreates = LinkedHashSet<String>()
        try {
            val result = BatchSender.sendInBatches(snapshot) { entry ->
                if (entry.isCreate) {
                    val createEntry = create
                        ?: throw IllegalStateException("No create configured for a queued create")
                    val remoteId = try {
                        createEntry(entry)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        // A transient failure does not mark the create as lost, so later adds for
                        // that local id are not rejected as never created.
                        if (!NetworkErrorClassifier.isRetryable(e)) {
                            lostCreates.add(entry.playlistId)
                            onCreateLost()
                        }
                        throw e
                    }
                    if (remoteId == null) {
                        lostCreates.add(entry.playlistId)
                        onCreateLost()
                        return@sendInBatches
                    }
                    createdIds[entry.playlistId] = remoteId
                    // Records rather than sends, since the create already carried these songs.
                    adder.recordAdded(remoteId, entry.songIds)
                    onPlaylistCreated(entry.playlistId, remoteId)
                    return@sendInBatches
                }
                // Adds for a create that was lost earlier in this drain fail without being sent.
                if (entry.playlistId in lostCreates) throw PlaylistNotCreatedException(entry.playlistId)
                // Uses the remote id when this drain created the playlist. Otherwise the stored id
                // is sent unchanged.
                adder.add(createdIds[entry.playlistId] ?: entry.playlistId, entry.songIds)
            }
            // Reload instead of reusing the snapshot, because entries appended during the drain
            // must survive. Only the sent entries are removed, matched by entry id.
            synchronized(lock) {
                val sentIds = result.sent.map { it.id }.toSet()
                val droppedCreates = result.sent.filter { it.isCreate && it.playlistId in lostCreates }
                    .map { it.playlistId }.toSet()
                store.save(
                    store.load()
                        .filterNot { it.id in sentIds || (!it.isCreate && it.playlistId in droppedCreates) }
                        .map { pending ->
                            createdIds[pending.playlistId]?.takeIf { !pending.isCreate }
                                ?.let { pending.copy(playlistId = it) } ?: pending
                        }
                )
            }
            return result
        } finally {
            // Reset in finally so a failed or cancelled drain does not block every later drain.
            synchronized(lock) { syncing = false }
        }
    }

    /** Drain the queue against [api], replaying queued creates through it. */
    suspend fun syncWith(
        api: SubsonicApi,
        onCreateLost: () -> Unit,
        onPlaylistCreated: suspend (localId: String, remoteId: String) -> Unit,
    ): BatchSender.BatchResult<PendingPlaylistAdd>? =
        drain(PlaylistSongAdder.from(api), { entry -> createQueued(api, entry) }, onCreateLost, onPlaylistCreated)

    private suspend fun createQueued(api: SubsonicApi, entry: PendingPlaylistAdd): String? {
        // A missing createName is sent as an empty name.
        val remoteId = api.createPlaylist(entry.createName ?: "", entry.songIds) ?: return null
        // The update is skipped when there is no non-blank comment and isPublic is not true. Only
        // a true isPublic is passed on; false and null both pass null.
        if (entry.createComment.isNullOrBlank() && entry.createIsPublic != true) return remoteId
        try {
            api.updatePlaylistDetails(
                remoteId,
                comment = entry.createComment?.takeIf { it.isNotBlank() },
                isPublic = entry.createIsPublic?.takeIf { it },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The playlist exists: a failed metadata update still counts as created.
        }
        return remoteId
    }

    private companion object {
        const val MAX_PENDING = 1000
    }
}
