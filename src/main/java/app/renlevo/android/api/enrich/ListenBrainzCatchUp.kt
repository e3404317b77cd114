package app.renlevo.android.api.enrich

import app.renlevo.android.model.KeyBuilder
import app.renlevo.android.model.TrackMatcher
import app.renlevo.android.model.Track
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Trägt Loves bei ListenBrainz ein, hält nicht auflösbare oder fehlgeschlagene Loves in einer
 * Warteliste und gleicht per Catch-up die gesternten Titel nach.
 *
 * Der Zeitschalter arbeitet auf [SyncGate] mit dem Zeitstempel
 * `app.renlevo.listenbrainz.lastPushDate` ([runCatchUpWithPushDate]).
 */
class ListenBrainzCatchUp(
    private val pendingStore: PendingLoveStore,
    private val recordingResolver: MusicBrainzAliases,
    private val loveSender: suspend (String) -> Unit,
    private val syncReady: suspend () -> Boolean,
    private val loveEnabled: () -> Boolean,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val lovedKeys: PendingKeyStore = StringSetStore()
) {
    // Schützt die Warteliste und die Sammelliste der schon abgegebenen Ziel-IDs; während
    // der Netzzugriffe wird sie nicht gehalten
    private val pushLock = Mutex()

    // Lässt Catch-up und Wiederholung der Warteliste nie gleichzeitig laufen
    private val catchUpLock = Mutex()

    companion object {
        // Startet [block] wiederkehrend im Takt von [intervalMillis]
        fun launch(
            scope: CoroutineScope,
            intervalMillis: Long = 60 * 60 * 1000L,
            block: suspend () -> Unit
        ): Job =
            scope.launch {
                // block runs once right away, then every intervalMillis; an exception from block
                // ends the loop and the job.
                while (true) {
                    block()
                    delay(intervalMillis)
                }
            }
    }

    // matched counts loves sent and removed from the list; pending counts those still waiting
    // after this run.
    data class RetryResult(
        val matched: Int,
        val pending: Int
    )

    /**
     * Catch-up unter [catchUpLock], nur wenn der Sync bereit ist und Loves erlaubt sind.
     * Gibt die Zahl der neu eingetragenen Loves zurück.
     */
    suspend fun runCatchUp(
        fetchStarred: suspend () -> List<EnrichedItem>,
        fetchTracks: suspend () -> List<Track>
    ): Int {
        if (!syncReady()) return 0
        // Ohne freigegebene Loves rührt der Catch-up kein Netz an
        if (!loveEnabled()) return 0
        return catchUpLock.withLock { catchUpLoves(fetchStarred, fetchTracks) }
    }

    /**
     * Zeitschalter über [SyncGate]: wiederholt die offenen Loves und läuft danach den Catch-up.
     * Ergebnis ist die Summe aus nachgeholten und neu eingetragenen Loves.
     * `null` heißt: der Schalter hat nicht ausgelöst.
     */
    suspend fun runCatchUpWithPushDate(
        gate: SyncGate,
        fetchStarred: suspend () -> List<EnrichedItem>,
        fetchTracks: suspend () -> List<Track>
    ): Int? {
        var result: Int? = null
        val state = gate.sync(
            dateKey = "app.renlevo.listenbrainz.lastPushDate",
            enabled = loveEnabled(),
            syncReady = syncReady()
        ) {
            val retried = retryPending()
            // retryPending releases catchUpLock before runCatchUp takes it again; Mutex is not
            // reentrant, so nesting the two calls would hang.
            result = retried.matched + runCatchUp(fetchStarred, fetchTracks)
        }
        // result stays null unless the block ran, so a gate that skips returns null and not 0.
        return if (state == SyncGate.SyncState.RAN) result else null
    }

    /**
     * Catch-up im Anschluss an einen Sync. Ein Fehler wird nur gemeldet und ergibt 0,
     * Abbruch ist der einzige Ausgang, der weiterschlägt.
     */
    suspend fun runCatchUpAfterSync(
        fetchStarred: suspend () -> List<EnrichedItem>,
        fetchTracks: suspend () -> List<Track>
    ): Int =
        try {
            runCatchUp(fetchStarred, fetchTracks)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            println("[listenbrainz] catch-up after sync did not run to the end: ${error.message}")
            0
        }

    /**
     * Catch-up run: trägt gesternte Titel mit MBID bei ListenBrainz ein, die dort weder per ID
     * noch per Abgleich mit den ListenBrainz-Loves schon geliebt sind. Titel, deren ID diese
     * Installation schon abgegeben hat und die auf ListenBrainz fehlen, wurden dort entfernt
     * und werden übersprungen.
     */
    private suspend fun catchUpLoves(
        fetchStarred: suspend () -> List<EnrichedItem>,
        fetchTracks: suspend () -> List<Track>
    ): Int {
        val starredKeys = mutableSetOf<String>()
        val starred = mutableListOf<TrackMatcher.MatchCandidate>()
        for (item in fetchStarred()) {
            // The ID is collected before the title and artist checks, so starred items without
            // them still count as loved by ID.
            item.recordingMbid?.takeIf { it.isNotEmpty() }?.let { starredKeys.add(it.lowercase()) }
            val title = item.title?.takeIf { it.isNotEmpty() } ?: continue
            val artist = item.artist?.takeIf { it.isNotEmpty() } ?: continue
            // Without an MBID the candidate gets an empty id and can only match by artist and
            // title.
            starred.add(TrackMatcher.MatchCandidate(id = item.recordingMbid ?: "", title = title, artist = artist))
        }

        val tracks = fetchTracks()

        // Ziel-IDs, deren Love diese Installation schon abgegeben hat
        val lovedNow: MutableSet<String> = pushLock.withLock { lovedKeys.pendingKeys.toMutableSet() }

        var pushed = 0
        var withoutMbid = 0
        val seen = mutableSetOf<String>()
        for (track in tracks) {
            val mbid = track.musicBrainzId?.takeIf { it.isNotEmpty() }
            if (mbid == null) {
                withoutMbid++
                continue
            }
            val artist = KeyBuilder.artistDisplay(track)
            if (artist.isBlank() || track.title.isBlank()) continue
            // Same track on several albums reappears: once is enough
            if (!seen.add(mbid.lowercase())) continue

            val covered = TrackMatcher.outcomeFor(track.title, artist, starred) ==
                TrackMatcher.MatchOutcome.AlreadyCovered
            // Auf ListenBrainz noch nicht geliebt: eintragen, außer die ID gilt hier schon als
            // abgegeben, dann wurde der Love auf ListenBrainz entfernt
            if (mbid.lowercase() !in starredKeys && !covered) {
                // lovedNow holds IDs this installation has sent or recorded, so missing from
                // ListenBrainz means the love was removed there.
                if (mbid.lowercase() in lovedNow) {
                    println("[listenbrainz] catch-up skips $mbid: loved before and gone from ListenBrainz, so removed there")
                    continue
                }
                try {
                    loveSender(mbid)
                    // Erst nach erfolgreichem Senden aus der Warteliste nehmen und merken
                    dropPendingLove(mbid, artist, track.title)
                    lovedNow.add(mbid.lowercase())
                    pushed++
                } catch (error: CancellationException) {
                    // Cancellation is never a failure marker, it propagates unchanged
                    throw error
                } catch (error: Exception) {
                    // Bei diesem HTTP-Fehler bricht der Catch-up ab, der Rest folgt im nächsten Lauf
                    if (error is LastFmHttpException && error.isAuthOrRateLimited()) {
                        println("[listenbrainz] catch-up stopped after $pushed loves: HTTP ${error.code}. The rest goes on the next run.")
                        // Rethrown, so the remaining tracks wait for the next run;
                        // runCatchUpAfterSync turns this into 0.
                        throw error
                    }
                    println("[listenbrainz] catch-up love failed for $artist - ${track.title}: ${error.message}")
                }
            } else if (mbid.lowercase() !in lovedNow) {
                dropPendingLove(mbid, artist, track.title)
                lovedNow.add(mbid.lowercase())
            }
        }

        println("[listenbrainz] catch-up finished: starred=${tracks.size} pushed=$pushed withoutMBID=$withoutMbid")
        return pushed
    }

    /** Aktuelle Warteliste der offenen Loves. */
    suspend fun getPendingLoves(): List<PendingListenBrainzLove> =
        pushLock.withLock { pendingStore.pendingLoves }

    // Retry, recording resolution, and deletion

    /**
     * Offene Loves wiederholen. Aus der Warteliste gelöscht wird nur, was wirklich gesendet wurde.
     */
    suspend fun retryPending(): RetryResult {
        if (!syncReady()) return RetryResult(0, 0)
        // Ohne freigegebene Loves wird nur die Warteliste gezählt
        return if (loveEnabled()) catchUpLock.withLock { retryPendingLoves() }
        else RetryResult(matched = 0, pending = getPendingLoves().size)
    }

    private suspend fun retryPendingLoves(): RetryResult {
        var matched = 0
        var pending = 0
        // Snapshot: loves queued while this loop runs are retried on the next run.
        val pendingLoves = getPendingLoves()

        for (love in pendingLoves) {
            val mbid = recordingResolver.resolveRecordingId(love.artist, love.track, love.recordingMbid)
            var delivered = false
            if (mbid != null) {
                try {
                    loveSender(mbid)
                    delivered = true
                } catch (error: CancellationException) {
                    // Cancellation is never a failure marker, it propagates unchanged
                    throw error
                } catch (error: Exception) {
                    println("[listenbrainz] retry failed for ${love.artist} - ${love.track}: ${error.message}")
                }
            }
            // Gesendet: Ziel-ID merken und Zeile entfernen; sonst den Versuchszähler erhöhen
            pushLock.withLock {
                // Re-read under the lock, because love() or the catch-up may have changed the list
                // during the network call; only the row with this key is rewritten.
                val livePending = pendingStore.pendingLoves
                if (delivered && mbid != null) {
                    lovedKeys.pendingKeys = lovedKeys.pendingKeys + mbid.lowercase()
                    pendingStore.pendingLoves = livePending.filterNot { it.key == love.key }
                    matched++
                } else {
                    pendingStore.pendingLoves =
                        livePending.map {
                            // A love with no resolvable ID also counts as a failed attempt.
                            if (it.key == love.key) it.copy(attempts = it.attempts + 1) else it
                        }
                    pending++
                }
            }
        }

        return RetryResult(matched = matched, pending = pending)
    }

    // Actively toggle the heart

    /**
     * Heart action from Renlevo. Unresolvable tracks are not lost: they land in the pending
     * loves and are retried later.
     */
    suspend fun love(track: Track) {
        submitLove(KeyBuilder.artistDisplay(track), track.title, track.album, track.musicBrainzId)
    }

    /**
     * Sendet einen Love. Ohne Ziel-ID oder bei einem Fehler landet er in der Warteliste.
     */
    suspend fun submitLove(artist: String, title: String, album: String?, recordingMbid: String?) {
        // Blank artist or title is dropped without queueing, because it could not be resolved or
        // matched later.
        if (artist.isBlank() || title.isBlank()) return
        if (!syncReady()) return
        // Ohne freigegebene Loves kein Netzzugriff
        if (!loveEnabled()) return
        val mbid = recordingResolver.resolveRecordingId(artist, title, recordingMbid)
        if (mbid == null) {
            println("[listenbrainz] no recording id for $artist - $title, the love waits for Sync now")
            queuePendingLove(artist, title, album, recordingMbid)
            return
        }
        try {
            loveSender(mbid)
            dropPendingLove(mbid, artist, title)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            println("[listenbrainz] love failed for $artist - $title, it waits for Sync now: ${error.message}")
            queuePendingLove(artist, title, album, recordingMbid)
        }
    }

    /**
     * Nach Erfolg: Einträge der Warteliste für dieses Stück entfernen und die Ziel-ID in die
     * Sammelliste aufnehmen.
     */
    private suspend fun dropPendingLove(mbid: String, artist: String, title: String) {
        val mbidKey = mbid.lowercase()
        // Example: artist "Mo", title "Sky" gives "mo|sky", compared with the key of rows that
        // have no recording ID.
        val pairKey = "${artist.lowercase()}|${title.lowercase()}"
        pushLock.withLock {
            lovedKeys.pendingKeys = lovedKeys.pendingKeys + mbidKey
            // Match by ID, or textually when the track was never resolved against MusicBrainz
            val livePending = pendingStore.pendingLoves
            val kept = livePending.filterNot {
                if (it.recordingMbid != null) it.recordingMbid.lowercase() == mbidKey
                else it.key == pairKey
            }
            // The store is written only when a row was actually removed.
            if (kept.size != livePending.size) pendingStore.pendingLoves = kept
        }
    }

    private suspend fun queuePendingLove(artist: String, title: String, album: String?, mbid: String?) {
        // Empty strings are stored as null, so an empty ID never counts as resolved.
        val normalizedMbid = mbid?.takeIf { it.isNotEmpty() }
        val normalizedAlbum = album?.takeIf { it.isNotEmpty() }
        pushLock.withLock {
            val livePending = pendingStore.pendingLoves
            val pending = PendingListenBrainzLove(
                artist = artist,
                track = title,
                album = normalizedAlbum,
                queuedAtMs = clock(),
                recordingMbid = normalizedMbid
            )
            // One row per key: a repeated heart while pending neither duplicates the row nor
            // resets queuedAt.
            val existing = livePending.firstOrNull { it.key == pending.key }
            if (existing != null) {
                // Gleicher Schlüssel: keine doppelte Zeile, höchstens die Ziel-ID nachtragen
                if (existing.recordingMbid == null && normalizedMbid != null) {
                    pendingStore.pendingLoves =
                        livePending.map {
                            if (it.key == pending.key) it.copy(recordingMbid = normalizedMbid) else it
                        }
                }
                // withLock is inline, so this return leaves queuePendingLove itself, and the mutex
                // is still released on the way out.
                return
            }
            pendingStore.pendingLoves = livePending + pending
        }
    }
}
