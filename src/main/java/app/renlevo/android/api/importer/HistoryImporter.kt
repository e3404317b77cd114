/*
 * Importing runs in two steps. readFile or readLastFm gathers an ImportBundle and plan turns it
 * into a report in state, then send acts on that report under the current toggles. All progress,
 * problems, the report and the result pass through mutableState. Planning and sending each reload
 * the ledger under key, and each public suspend step runs inside guarded.
 */
package app.renlevo.android.api.importer

import app.renlevo.android.api.StarKind
import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.model.historyimport.ExportError
import app.renlevo.android.model.historyimport.HistoryImportResult
import app.renlevo.android.model.historyimport.ImportAnalyzer
import app.renlevo.android.model.historyimport.ImportBundle
import app.renlevo.android.model.historyimport.ImportLedger
import app.renlevo.android.model.historyimport.ImportLedgerStore
import app.renlevo.android.model.historyimport.ImportPlanner
import app.renlevo.android.model.historyimport.ImportSource as HistorySource
import app.renlevo.android.model.historyimport.ServerPlayStamp
import app.renlevo.android.model.historyimport.StarredIds
import app.renlevo.android.model.historyimport.WatchHistoryParser
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import app.renlevo.android.model.historyimport.HistoryImporter as HistoryFileReader

/**
 * One listening-history import into the server behind [source]: reads a YouTube Music watch
 * history (its JSON, or the Takeout zip that holds it) or the Last.fm account's scrobbles and loved
 * songs, plans it against the library, the ledger of earlier imports and the server's own plays,
 * then sends what the user keeps on: the plays (from the [IMPORT_CLIENT] player, whose scrobble
 * forwarding [ImportSource.findMatch] switches off first), the likes as stars, the playlists.
 * The import screen observes [state]. One ledger per account, under [ImportSource.sourceName].
 */
class HistoryImporter(
    private val source: ImportSource,
    val ledgerStore: ImportLedgerStore,
    private val lastFm: LastFmClient? = null,
    private val lastFmUser: String? = null,
) {
    private val mutableState = MutableStateFlow(HistoryImportState())
    val state: StateFlow<HistoryImportState> = mutableState
    private var bundle: ImportBundle? = null
    private val key: String get() = source.sourceName

    fun persistLedgerFor(ledger: ImportLedger, key: String) = ledgerStore.save(ledger, key)

    /** Writes [ledger] under [profileName] when it holds more than the stored one. */
    fun snapshotLedgerIfNeeded(ledger: ImportLedger, profileName: String) {
        // Saves on any difference between the stored forms; equal ledgers are left unwritten.
        if (ledgerStore.load(profileName).toStored() != ledger.toStored()) ledgerStore.save(ledger, profileName)
    }

    /**
     * Each flag defaults to its current value, so toggle(likes = false) leaves plays and playlists
     * unchanged.
     */
    fun toggle(plays: Boolean = state.value.sendPlays, likes: Boolean = state.value.sendLikes, playlists: Boolean = state.value.sendPlaylists) =
        mutableState.update { it.copy(sendPlays = plays, sendLikes = likes, sendPlaylists = playlists) }

    /** Reads [file], a watch-history.json or a Takeout zip, and plans it. */
    suspend fun readFile(file: File) = guarded {
        // The name is lowercased, so .HTML is caught too; failing here keeps the earlier report.
        if (file.name.lowercase().endsWith(".html")) return@guarded fail(ImportError.TAKEOUT_HISTORY_IS_HTML)
        // Replaces the whole state, dropping any earlier report, problem and result and resetting
        // the toggles to the state's defaults.
        mutableState.value = HistoryImportState(phase = ImportProgress.Reading)
        val read = coroutineScope {
            importAnalyzeStep(this, { WatchHistoryParser.HistoryImporter() }, { HistoryFileReader.importHistory(file, it) }, HistorySource.YOUTUBE_MUSIC)
        }
        when (read) {
            is ImportAnalyzer.ImportResult.Failed -> fail(ImportError.valueOf(read.problem.name))
            is ImportAnalyzer.ImportResult.Read -> plan(HistorySource.YOUTUBE_MUSIC, read.bundle)
        }
    }

    /** Reads the linked Last.fm account's scrobbles, page by page, and its loved songs, and plans them. */
    suspend fun readLastFm() = guarded {
        // A missing client or user fails before the state is reset.
        val client = lastFm ?: return@guarded fail(ImportError.LASTFM_FAILED)
        val user = lastFmUser ?: return@guarded fail(ImportError.LASTFM_FAILED)
        mutableState.value = HistoryImportState(phase = ImportProgress.PageProgress(0, 0))
        val plays = ArrayList<app.renlevo.android.api.enrich.LastFmPlay>()
        val loved = ArrayList<app.renlevo.android.api.enrich.LastFmPlay>()
        try {
            // Taken once, in seconds, so every scrobble page is asked with the same bound.
            val until = now() / 1000
            var page = 1
            // The post-increment tests the page just fetched: with 3 total pages, pages 1, 2 and 3
            // are fetched; with 0 or 1, only page 1.
            do {
                val got = retryWithIndex({ fetchRecentTracksPage(client, user, it, until) }, page)
                plays += got.plays
                mutableState.update { it.copy(phase = ImportProgress.PageProgress(page, got.totalPages)) }
            } while (page++ < got.totalPages)
            page = 1
            do {
                val got = retryWithIndex({ fetchLovedTracksPage(client, user, it) }, page)
                loved += got.plays
            } while (page++ < got.totalPages)
        } catch (e: CancellationException) {
            // Rethrown so that guarded shows Cancelled rather than LASTFM_FAILED.
            throw e
        } catch (e: Exception) {
            // A failure on any page discards every page already read, and nothing is planned.
            return@guarded fail(ImportError.LASTFM_FAILED)
        }
        val scrobbles = LastfmMapper.toScrobbles(plays).sortedWith(importedPlayTimeComparator)
        plan(HistorySource.LASTFM, ImportBundle(plays = scrobbles, likedSongs = LastfmMapper.toTrackRefs(loved)))
    }

    private suspend fun plan(kind: HistorySource, read: ImportBundle) {
        mutableState.update { it.copy(phase = ImportProgress.Planning) }
        // A library load failure ends planning with LIBRARY_FAILED and keeps the old report.
        val tracks = try { source.loadTracks() } catch (e: CancellationException) { throw e } catch (e: Exception) {
            return fail(ImportError.LIBRARY_FAILED)
        }
        val ledger = LedgerLoader(this, key).run()
        // findMatch runs only when there are plays; an import of only likes or playlists skips it.
        val status = if (read.plays.isEmpty()) app.renlevo.android.model.historyimport.ImportStatus.Ready else source.findMatch(IMPORT_CLIENT)
        val times = read.plays.map { it.playedAtMs }
        val serverPlays = Ref.ObjectRef<List<ServerPlayStamp>>().apply {
            // The isEmpty check guards min and max, which throw on an empty list; plays at
            // 1_000_000 and 2_000_000 ask for entries from 910_000 to 2_090_001.
            element = if (times.isEmpty()) emptyList() else source.loadEntriesBetween(times.min() - 90_000, times.max() + 90_001)
        }
        val starred = Ref.ObjectRef<StarredIds>().apply { element = source.loadStarredIds() }
        val report = coroutineScope { runImport(this, read, kind, tracks, ledger, starred, serverPlays, status) }
        // Set only once a report exists, so a failed plan keeps the previous bundle.
        bundle = read
        mutableState.update { it.copy(phase = ImportProgress.Idle, problem = null, report = report) }
    }

    /** Sends what the plan holds and the toggles keep; the outcome lands in [state]. */
    suspend fun send() = guarded {
        // Taken once, so toggles changed during the send do not affect this run.
        val current = state.value
        val report = current.report ?: return@guarded
        val ledger = LedgerLoader(this, key).run()
        // playsRefused holds an Unavailable status's why, else null.
        var result = HistoryImportResult(playsRefused = (report.plays as? app.renlevo.android.model.historyimport.ImportStatus.Unavailable)?.why)
        if (current.sendPlays && report.hasPendingPlays()) {
            val pending = PendingFilter(report, ledger).run()
            val counter = Ref.IntRef()
            // Sends in batches of 100: 250 pending plays go as 100, 100 and 50, with progress
            // shown as 0, 100 and 200 of 250 before each batch.
            for (batch in ImportPlanner.chunk(pending, 100)) {
                mutableState.update { it.copy(phase = ImportProgress.Sending(result.playsAdded, pending.size)) }
                // The first failed batch marks the result failed and skips the rest, so playsAdded
                // counts only batches that went through.
                if (!BatchImporter(source, batch, ledger, counter, this, key).run()) {
                    result = result.copy(failed = true)
                    break
                }
                result = result.copy(playsAdded = result.playsAdded + batch.size)
            }
        }
        if (current.sendLikes) {
            // Stars songs, then albums, then artists; the else branch counts the ARTIST kind.
            for ((ids, kind) in listOf(report.songsToStar to StarKind.SONG, report.albumsToStar to StarKind.ALBUM, report.artistsToStar to StarKind.ARTIST)) {
                for (id in ids) {
                    // A failed star marks the result failed and moves on to the next id; a
                    // cancellation still ends the send.
                    try { source.star(id, kind) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        result = result.copy(failed = true)
                        continue
                    }
                    result = when (kind) {
                        StarKind.SONG -> result.copy(songsLiked = result.songsLiked + 1)
                        StarKind.ALBUM -> result.copy(albumsLiked = result.albumsLiked + 1)
                        else -> result.copy(artistsLiked = result.artistsLiked + 1)
                    }
                }
            }
        }
        if (current.sendPlaylists) {
            // Grows with each created playlist, so later playlists of this import avoid its name
            // too.
            val taken = source.listPlaylistNames().toMutableSet()
            for (playlist in report.playlistsToCreate) {
                val name = ImportPlanner.uniqueName(playlist.name, taken)
                // Songs go in chunks of 100; only a playlist that succeeds takes its name and is
                // counted.
                if (ImportRunner(source, name, ImportPlanner.chunk(playlist.songIds, 100), ledger, playlist, this, key).run()) {
                    taken += name
                    result = result.copy(playlistsCreated = result.playlistsCreated + 1)
                } else result = result.copy(failed = true)
            }
        }
        // Reached even when parts failed, since those failures only mark the result.
        coroutineScope { runLedgerSyncTail(this, ledger, key) }
        mutableState.update { it.copy(phase = ImportProgress.Done(result), result = result) }
    }

    /**
     * Only phase and problem change, so an earlier report stays in state.
     */
    private fun fail(problem: ImportError) = mutableState.update { it.copy(phase = ImportProgress.Idle, problem = problem) }

    /**
     * Only cancellation is caught, marked Cancelled and rethrown; other exceptions pass through
     * with the phase unchanged.
     */
    private suspend fun guarded(block: suspend () -> Unit) = try {
        block()
    } catch (e: CancellationException) {
        mutableState.update { it.copy(phase = ImportProgress.Cancelled) }
        throw e
    }

    companion object {
        /** The client name the imported plays come from; the server keeps a player of that name. */
        const val IMPORT_CLIENT = "RenleVo Import"
    }
}
