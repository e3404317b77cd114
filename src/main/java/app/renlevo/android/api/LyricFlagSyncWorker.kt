package app.renlevo.android.api

import app.renlevo.android.model.FlagSource
import app.renlevo.android.model.LyricsFlag
import app.renlevo.android.model.LyricsFlagCallback
import app.renlevo.android.model.LyricsFlagMerger
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistFlags
import app.renlevo.android.model.PlaylistReadResult
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends lyrics flags to the server's flag playlist through the favorite queue,
 * and reconciles the flags kept on this device with the server in [syncFlags].
 */
class LyricFlagSyncWorker(
    /** The favorite queue the flag pushes go through. */
    private val api: FavoriteSyncQueue,
    /** The paired server, null when nothing is paired. */
    private val serverProvider: () -> PlaylistApi?,
    /** The signed-in account name, null when not signed in. */
    private val accountNameProvider: () -> String?,
    /** Supplies the key handed to the queue before each push or sync. */
    private val tokenProvider: () -> String? = { null },
    /** When true, flags are only queued and no sync runs. */
    private val offlineCheck: () -> Boolean = { Blocking.isBlocked() },
    /** The coroutine scope flag pushes run on. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    /** The clock used to stamp flags pulled from the server. */
    private val clock: () -> Long = System::currentTimeMillis
) : LyricsFlagCallback {

    /** Guards [syncFlags] against overlapping runs. */
    private val syncRunning = AtomicBoolean(false)

    /** The underlying queue. */
    val underlyingApi: FavoriteSyncQueue get() = api

    // ------- the flag entry point -------

    /**
     * Returns immediately; launches the push on [scope]. When the push is
     * [FavoriteSendState.REFUSED], runs [syncFlags] with [flags].
     */
    override fun onResult(trackId: String, flagged: Boolean, flags: FlagSource) {
        // The flag is pushed on the scope and the caller is not blocked; a full sync runs only
        // when the push is refused.
        scope.launch {
            if (sendFavorite(trackId, flagged) == FavoriteSendState.REFUSED) {
                syncFlags(flags)
            }
        }
    }

    /**
     * Sends a favorite flag for [itemId]. While [offlineCheck] reports true the
     * flag is only queued and [FavoriteSendState.QUEUED] is returned.
     */
    suspend fun sendFavorite(itemId: String, starred: Boolean): FavoriteSendState {
        api.serverKey = tokenProvider()
        // Offline, nothing goes over the network; the flag waits in the queue for a later drain.
        if (offlineCheck()) {
            api.enqueueFavorite(starred, FavoriteKind.SONG, itemId)
            return FavoriteSendState.QUEUED
        }
        return api.setFavoriteStarred(starred, FavoriteKind.SONG, itemId, favoriteSender())
    }

    /**
     * Builds the sender that [FavoriteSyncQueue] uses for the real network send.
     * Resolves the current server and account at call time.
     */
    private fun favoriteSender(): suspend (FavoriteKind, String, Boolean) -> Unit = { _, itemId, starred ->
        val server = serverProvider() ?: throw IOException("No server is paired.")
        val me = accountNameProvider()?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IOException("No account is signed in.")
        pushFlagUpdate(starred, itemId, server, me)
    }

    // ------- the sync -------

    /**
     * Pushes queued flags, then merges the server's flag playlist state, the
     * flags kept on this device and the queued flags into [lyricsFlags].
     *
     * Returns `true` when the merged flags were applied, `false` when offline,
     * not paired, not signed in, already running, or the server pull failed.
     */
    suspend fun syncFlags(lyricsFlags: FlagSource): Boolean {
        api.serverKey = tokenProvider()
        if (offlineCheck()) {
            return false
        }
        val server = serverProvider() ?: return false
        // A blank or whitespace-only account name counts as not signed in.
        val me = accountNameProvider()?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // Claiming the flag comes after every early return, so only a run that set it reaches the
        // finally block that clears it; a second caller meanwhile gets false at once.
        if (!syncRunning.compareAndSet(false, true)) return false
        return try {
            // Push whatever is still queued before reading the server state.
            if (api.hasPendingFavorites) {
                api.flushPending(favoriteSender())
            }
            // Read after the drain, so this holds only the flags whose push did not go through.
            val queuedFlags = api.pendingFavorites

            // A failed pull leaves the local flags and the migrated marker untouched.
            var serverFlags = fetchFlagsWithTimeout(server, me) ?: return false
            if (!lyricsFlags.migrated) {
                // Flags kept only on this device are queued once so they reach
                // the server playlist.
                val toMigrate = LyricsFlagMerger.filterNewTrackIds(
                    lyricsFlags.flags,
                    serverFlags.map { it.trackId }.toSet(),
                    queuedFlags.map { it.itemId }.toSet()
                )
                for (trackId in toMigrate) {
                    api.enqueueFavorite(true, FavoriteKind.SONG, trackId)
                }
                // Marked as migrated before the drain and the re-pull, so a failed send or pull
                // here still counts the migration as done; the entries stay in the queue for later
                // drains.
                lyricsFlags.migrated = true
                if (toMigrate.isNotEmpty()) {
                    println("[LYRICS_FLAG_MIGRATE] " + toMigrate.size + " flag(s) kept on this device go to the server playlist")
                    api.flushPending(favoriteSender())
                    // If this second pull fails, the first pull is kept; the migrated tracks still
                    // reach the merge through the queue entries read just below.
                    fetchFlagsWithTimeout(server, me)?.let { serverFlags = it }
                }
            }
            val mergedFlags = LyricsFlagMerger.mergeFlags(
                fresh = serverFlags,
                previous = lyricsFlags.flags,
                optimistic = mergeFavorites(queuedFlags, api.pendingFavorites)
            )
            lyricsFlags.apply(mergedFlags)
            true
        } finally {
            syncRunning.set(false)
        }
    }

    /**
     * Pulls the flagged tracks from the flag playlists. Returns null when the
     * pull fails for any reason other than cancellation.
     */
    private suspend fun fetchFlagsWithTimeout(server: PlaylistApi, me: String): List<LyricsFlag>? = try {
        // The clock is read once, so every flag from one pull carries the same stamp.
        loadFlaggedTracks(server, me, clock())
    } catch (e: CancellationException) {
        // Cancellation must reach the calling coroutine.
        throw e
    } catch (e: Throwable) {
        // Any other error, not only IOException, yields null, and the sync then returns false.
        null
    }

    companion object {
        /**
         * Pushes one song's flag toggle to the account's flag playlists.
         * Unflagging removes the song from every flag playlist that holds it.
         * Flagging creates the flag playlist when there is none, does nothing
         * more than clean up an old comment when a playlist already holds the
         * song, and otherwise adds the song to the first flag playlist.
         */
        @Throws(MissingPlaylistIdException::class, PlaylistReadShortException::class)
        suspend fun pushFlagUpdate(
            starred: Boolean,
            itemId: String,
            server: PlaylistApi,
            renlevoUserId: String
        ) {
            val existing = PlaylistFlags.filterFlagged(server.getPlaylists(), renlevoUserId)
            if (!starred) {
                for (playlist in existing) {
                    val full = server.getTrack(playlist.id)
                    when (val result = PlaylistReadResult.create(
                        itemId,
                        full.tracks.map { it.id },
                        full.serverSongCount,
                        full.undecodableSongCount
                    )) {
                        PlaylistReadResult.AlreadyGone -> Unit
                        // Throwing makes the whole unflag fail, even when earlier playlists
                        // already had the song removed in this loop.
                        PlaylistReadResult.PositionsUnknown -> {
                            println("[LYRICS_FLAG_KEPT] unflag of " + itemId + " waits: playlist " + playlist.id + " read short, positions unknown")
                            throw PlaylistReadShortException(playlist.id)
                        }
                        is PlaylistReadResult.Remove -> server.updatePlaylist(
                            playlist.id,
                            null,
                            null,
                            emptyList(),
                            result.indices
                        )
                    }
                }
            } else {
                val first = existing.firstOrNull()
                if (first == null) {
                    // The song is passed at creation, so the call below only sets the comment and
                    // privacy, and the return skips the add below, which would list the song
                    // twice.
                    val playlistId = server.createPlaylist(
                        "RenleVo \u00b7 Flagged lyrics",
                        listOf(itemId)
                    ) ?: throw MissingPlaylistIdException()
                    server.updatePlaylist(
                        playlistId,
                        "Songs whose lyrics were flagged as wrong in RenleVo. Remove a song here to clear its flag.\nMade by RenleVo  \u00b7  player.example\nnbflags1:lyrics",
                        false,
                        emptyList(),
                        emptyList()
                    )
                    return
                }
                for (playlist in existing) {
                    val full = server.getTrack(playlist.id)
                    // A song found in any flag playlist is not added again, even when it is
                    // missing from the first one.
                    if (full.tracks.any { it.id == itemId }) {
                        if (PlaylistFlags.isUnflagged(playlist)) {
                            clearPlaylistFlag(playlist, server)
                        }
                        return
                    }
                }
                // Not flagged yet: add it to the first flag playlist, cleaning an
                // old-format comment on the way.
                val migrate = PlaylistFlags.isUnflagged(first)
                server.updatePlaylist(
                    first.id,
                    if (migrate) PlaylistFlags.buildComment(first.comment) else null,
                    if (migrate) false else null,
                    listOf(itemId),
                    emptyList()
                )
            }
        }

        /**
         * Pulls the flag state from the account's flag playlists and returns
         * every track in them once, stamped with [now].
         */
        suspend fun loadFlaggedTracks(server: PlaylistApi, renlevoUserId: String, now: Long): List<LyricsFlag> {
            val all = server.getPlaylists()
            val flagPlaylists = PlaylistFlags.filterFlagged(all, renlevoUserId)
            val seen = HashSet<String>()
            val flagged = mutableListOf<LyricsFlag>()
            for (playlist in flagPlaylists) {
                val full = server.getTrack(playlist.id)
                for (track in full.tracks) {
                    // A track held by several flag playlists is returned once, with the details
                    // from the first playlist that holds it.
                    if (seen.add(track.id)) {
                        flagged.add(
                            LyricsFlag(
                                track.id,
                                track.title,
                                track.artist ?: "",
                                track.album,
                                now
                            )
                        )
                    }
                }
            }
            return flagged
        }

        /**
         * Rewrites [playlist]'s comment to its cleaned form and makes it private.
         */
        private suspend fun clearPlaylistFlag(playlist: Playlist, server: PlaylistApi) {
            val cleaned = PlaylistFlags.buildComment(playlist.comment)
            server.updatePlaylist(
                playlist.id,
                cleaned,
                false,
                emptyList(),
                emptyList()
            )
        }

        /**
         * Merges the song favorites of both lists. For each item the entry with
         * the latest queue time wins; on a tie the later entry wins.
         */
        fun mergeFavorites(
            pending: List<PendingFavorite>,
            liveFavorites: List<PendingFavorite>
        ): Map<String, Boolean> {
            val newestByItem = HashMap<String, PendingFavorite>()
            val all = pending + liveFavorites
            for (flag in all) {
                // Entries of other kinds are left out of the result.
                if (flag.kind != FavoriteKind.SONG) continue
                val existing = newestByItem[flag.itemId]
                // With >=, a tie goes to the later entry: a pending entry at 100 ms starring the
                // song loses to a live entry at 100 ms unstarring it, giving false.
                if (existing == null || flag.queuedAtMs >= existing.queuedAtMs) {
                    newestByItem[flag.itemId] = flag
                }
            }
            return newestByItem.mapValues { it.value.starred }
        }
    }
}
