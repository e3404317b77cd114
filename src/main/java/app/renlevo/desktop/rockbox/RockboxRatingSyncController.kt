package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.SeedBuilder
import app.renlevo.android.model.Track
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Desktop orchestrator for "Sync Rockbox ratings".
 *
 * It reads Rockbox's database_changelog.txt export, matches each rated song by
 * its manifest path / metadata, reads the server's stored rating and builds a review
 * via [RockboxRatingSync.buildReview]. Applying a plan writes through an injected rating
 * writer, re-reading the server's rating immediately before every write.
 */
public class RockboxRatingSyncController {

    /**
     * A rated Rockbox song that matched no server song, or whose match failed the title and artist
     * check.
     */
    public data class Unmatched(public val filename: String, public val title: String, public val artist: String)

    /** Presence and content of the device's database_changelog.txt. */
    public sealed interface SyncStatus {
        /** Changelog read and review loaded; the export was modified at [exportedAtMillis]. */
        public data class Ready(public val exportedAtMillis: Long?) : SyncStatus

        /** No database_changelog.txt at the resolved [expectedPath]. */
        public data class NoChangelog(public val expectedPath: String) : SyncStatus

        /** Present and decoded but contains no rated songs. */
        public data class NoRatings(public val exportedAtMillis: Long?) : SyncStatus
    }

    /**
     * Counts from one apply run:
     *  - written: setRating was accepted.
     *  - skippedProtected: the server's current rating doesn't allow the planned write under
     *    the plan's policy.
     *  - skippedUnreadable: the server's value couldn't be read, so the write was skipped
     *    rather than risking an unconditional overwrite.
     *  - failed: setRating threw.
     */
    public data class ApplyResult(
        public val written: Int = 0,
        public val skippedProtected: Int = 0,
        public val skippedUnreadable: Int = 0,
        public val failed: Int = 0,
    )

    private val mutableStatus = MutableStateFlow<SyncStatus?>(null)
    public val status: StateFlow<SyncStatus?> = mutableStatus

    private val resultFlow = MutableStateFlow<RockboxRatingSync.Review?>(null)
    public val result: StateFlow<RockboxRatingSync.Review?> = resultFlow

    private val unmatchedFlow = MutableStateFlow<List<Unmatched>>(emptyList())
    public val unmatched: StateFlow<List<Unmatched>> = unmatchedFlow

    private val progressFlow = MutableStateFlow<ApplyResult?>(null)
    public val progress: StateFlow<ApplyResult?> = progressFlow

    @kotlin.concurrent.Volatile
    private var syncing = false

    @kotlin.concurrent.Volatile
    private var lastSnapshot: ChangelogSnapshot? = null

    /** The player's export as the last rating sync read it (null before one); a new read gives a new one. */
    public fun snapshot(): Any? = lastSnapshot

    public fun reset() {
        mutableStatus.value = null
        resultFlow.value = null
        unmatchedFlow.value = emptyList()
        progressFlow.value = null
    }

    /**
     * Reads the device's changelog export, matches its rated songs against the server and
     * publishes the review, the unmatched songs and the status.
     */
    public suspend fun syncRatings(
        device: RockboxDevice,
        api: SubsonicApi,
        policy: RockboxRatingSync.ConflictPolicy = RockboxRatingSync.ConflictPolicy.default,
    ) {
        // One flag guards both syncing and applying, so a sync and an apply never overlap. A call
        // made while either is running returns at once and publishes nothing.
        if (syncing) return
        syncing = true
        try {
            // Earlier results are cleared first, so an early return leaves only the new status and
            // no stale review or unmatched list.
            reset()
            // File reads are blocking, so the export is read on the IO dispatcher.
            val snapshot = withContext(Dispatchers.IO) { readExport(device) }
            lastSnapshot = snapshot
            val text = snapshot.changelogText
            if (text == null) {
                mutableStatus.value = SyncStatus.NoChangelog(snapshot.changelogFile.path)
                return
            }

            val ratedEntries = RockboxRatingSync.toRatedEntries(RockboxRatingSync.parseEntries(text))
            if (ratedEntries.isEmpty()) {
                mutableStatus.value = SyncStatus.NoRatings(snapshot.modifiedMillis)
                return
            }

            // These are normalized manifest paths, used only to tell a full-path match from a stem
            // match.
            val manifestIndex = RockboxLibraryMatcher.ManifestIndex(snapshot.manifest)
            val manifestPathKeys = snapshot.manifest.values
                .map { RockboxLibraryMatcher.normalizeNfcLower(it.path) }
                .toSet()

            val candidates = mutableListOf<RockboxRatingSync.Candidate>()
            val unmatchedList = mutableListOf<Unmatched>()
            val serverCache = HashMap<String, ServerRead>()

            for (rated in ratedEntries) {
                val entry = rated.entry
                val stars = rated.stars

                // Manifest match first, server search as fallback.
                var kind = RockboxRatingSync.MatchKind.SEARCH
                var songId = manifestIndex.findKey(entry.filename)
                if (songId != null) {
                    // findKey matched something. If the normalized filename is itself a manifest
                    // path, the match is by full path; otherwise it is counted as a stem match.
                    kind = if (RockboxLibraryMatcher.normalizeNfcLower(entry.filename) in manifestPathKeys) {
                        RockboxRatingSync.MatchKind.MANIFEST_PATH
                    } else {
                        RockboxRatingSync.MatchKind.MANIFEST_STEM
                    }
                } else {
                    songId = searchTrack(entry, api)
                }

                if (songId == null) {
                    unmatchedList.add(entry.toUnmatched())
                    continue
                }

                // Several Rockbox entries can resolve to the same song ID, and this makes one
                // loadTrack per ID. A failed read is cached as Unknown for the rest of this run.
                val read = serverCache.getOrPut(songId) { fetchServerRead(songId, api) }
                val song = read.song
                // When the read failed, song is null and the title and artist check is skipped.
                // The entry still becomes a candidate whose server rating is Unknown.
                if (song != null && !RockboxRatingSync.matchesSong(entry.title, entry.artist, song, kind)) {
                    unmatchedList.add(entry.toUnmatched())
                    continue
                }

                candidates += RockboxRatingSync.Candidate(
                    songID = songId,
                    filename = entry.filename,
                    title = entry.title,
                    artist = entry.artist,
                    deviceStars = stars,
                    server = read.rating,
                )
            }

            // The review and the unmatched list are set before Ready, so an observer reacting to
            // Ready finds both already in place.
            resultFlow.value = RockboxRatingSync.buildReview(candidates, policy)
            unmatchedFlow.value = unmatchedList
            mutableStatus.value = SyncStatus.Ready(snapshot.modifiedMillis)
        } finally {
            syncing = false
        }
    }

    /**
     * Applies [plan] one setRating per write. Before each write the server's stored rating is
     * re-read and re-checked; unreadable or no longer allowed writes are skipped.
     * The counts are published once the run has finished.
     */
    public suspend fun applyRatings(
        plan: RockboxRatingSync.WritePlan,
        api: SubsonicApi,
        writeRating: suspend (String, Int) -> Unit,
    ) {
        if (syncing) return
        syncing = true
        try {
            var written = 0
            var skippedProtected = 0
            var skippedUnreadable = 0
            var failed = 0

            for (write in plan.writes) {
                // The rating is read fresh for each write rather than taken from the review. A
                // rating changed on the server since the review was built is then checked again
                // before anything is overwritten.
                val read = fetchServerRead(write.songID, api)
                // If the rating can't be read, the write is skipped instead of overwriting
                // blindly.
                if (read.rating == RockboxRatingSync.ServerRating.Unknown) {
                    skippedUnreadable++
                    continue
                }
                if (!RockboxRatingSync.isAlreadySame(write, read.rating, plan.policy)) {
                    skippedProtected++
                    continue
                }
                // A failing write is counted and the loop moves on, so one bad song never stops
                // the remaining writes.
                try {
                    writeRating(write.songID, write.stars)
                    written++
                } catch (error: Throwable) {
                    System.err.println("[rockbox-ratings] setRating failed for ${write.songID}: ${error.message}")
                    failed++
                }
            }

            // Counts are published once, after the last write. Observers see no partial progress.
            progressFlow.value = ApplyResult(
                written = written,
                skippedProtected = skippedProtected,
                skippedUnreadable = skippedUnreadable,
                failed = failed,
            )
        } finally {
            syncing = false
        }
    }

    // -- private helpers ---------------------------------------------------------------------

    private data class ServerRead(
        val rating: RockboxRatingSync.ServerRating,
        val song: RockboxRatingSync.ServerSong?,
    )

    private suspend fun searchTrack(entry: RockboxRatingSync.ChangelogEntry, api: SubsonicApi): String? {
        /**
         * Search needs both a title and an artist that stay non-empty after normalizing; otherwise
         * the entry stays unmatched.
         */
        if (RockboxRatingSync.normalize(entry.title).isEmpty() || RockboxRatingSync.normalize(entry.artist).isEmpty()) {
            return null
        }
        /**
         * A failed search makes this entry unmatched instead of aborting the whole sync.
         */
        val search = runCatching {
            api.search(
                query = entry.title, artistCount = 0, artistOffset = 0, songCount = 40,
            )
        }.getOrNull() ?: return null
        val candidates = search.tracks.map { it.toSongInfo() }
        return RockboxRatingSync.resolveServerId(entry.title, entry.artist, entry.album, candidates)
    }

    private suspend fun fetchServerRead(songId: String, api: SubsonicApi): ServerRead {
        val track = runCatching { api.loadTrack(songId) }
        return track.fold(
            onSuccess = { ServerRead(RockboxRatingSync.ServerRating.fromRating(it.userRating), it.toSongInfo()) },
            onFailure = { ServerRead(RockboxRatingSync.ServerRating.Unknown, null) },
        )
    }

    /**
     * artists carries both the raw artist, with null becoming "", and the display form, so
     * matching can use either.
     */
    private fun Track.toSongInfo(): RockboxRatingSync.ServerSong = RockboxRatingSync.ServerSong(
        id = id,
        title = title,
        artists = listOf(artist ?: "", SeedBuilder.artistDisplay(this)),
        album = album ?: "",
    )

    private class ChangelogSnapshot(
        val changelogFile: File,
        val changelogText: String?,
        val modifiedMillis: Long?,
        val manifest: Map<String, RockboxSyncManifestEntry>,
    )

    private fun readExport(device: RockboxDevice): ChangelogSnapshot {
        // The database directory comes from config.cfg (relative to the mount);
        // without it the .rockbox directory is used.
        val configText = runCatching { File(device.rockboxDir, "config.cfg").readText(Charsets.UTF_8) }.getOrNull()
        val preferred = configText?.let { RockboxRatingSync.findDatabasePath(it) }
        val dbDir = if (preferred != null) {
            // The configured path is taken relative to the mount. For example, "/.rockbox/db"
            // becomes mountDir/.rockbox/db, and "/" alone means the mount root.
            val rel = preferred.trimStart('/')
            if (rel.isEmpty()) device.mountDir else File(device.mountDir, rel)
        } else {
            device.rockboxDir
        }

        val changelogFile = File(dbDir, "database_changelog.txt")
        // A missing or unreadable file leaves bytes null, which the sync reports as NoChangelog.
        val bytes = runCatching { changelogFile.readBytes() }.getOrNull()
        val text = bytes?.let { RockboxRatingSync.decodeUtf8(it) }
        // The time is kept only when the file was read. File.lastModified returns 0 on error,
        // which is mapped to null.
        val modified = if (bytes != null) changelogFile.lastModified().takeIf { it > 0L } else null

        return ChangelogSnapshot(
            changelogFile = changelogFile,
            changelogText = text,
            modifiedMillis = modified,
            manifest = SyncManifestStore.load(SyncManifestStore.configFile(device)).first,
        )
    }

    private fun RockboxRatingSync.ChangelogEntry.toUnmatched(): Unmatched = Unmatched(filename, title, artist)
}
