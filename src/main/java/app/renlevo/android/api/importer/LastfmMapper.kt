package app.renlevo.android.api.importer

import app.renlevo.android.api.enrich.LastFmPlay
import app.renlevo.android.model.historyimport.ArtistTitleNormalizer
import app.renlevo.android.model.historyimport.ImportSource
import app.renlevo.android.model.historyimport.ImportedPlay
import app.renlevo.android.model.historyimport.ImportedTrackRef

/**
 * Pure Last.fm-to-import mapping: maps plays into the importer-vocabulary play
 * list, and likes into track refs. Entries without a timestamp or with a blank
 * title are dropped.
 */
internal object LastfmMapper {

    /**
     * A play without a timestamp is dropped rather than given a default time.
     */
    fun toScrobbles(plays: List<LastFmPlay>): List<ImportedPlay> = plays.mapNotNull { play ->
        val ts = play.playedAtMs ?: return@mapNotNull null
        // The trimmed title is used for both the ref and the dedup key.
        val title = play.title.trim()
        if (title.isEmpty()) {
            return@mapNotNull null
        }
        // Milliseconds floor to seconds, so 12345999 ms gives 12345, and plays of one title within
        // the same second share a key.
        ImportedPlay(
            source = ImportSource.LASTFM,
            track = ImportedTrackRef(title, play.artist, play.album),
            playedAtMs = ts,
            ledgerKey = dedupKey(title, ts / 1000),
        )
    }

    /** `lastfm|normalized title|seconds` — the dedup-key shape. */
    fun dedupKey(title: String, playedAtUnixSeconds: Long): String =
        "lastfm|${ArtistTitleNormalizer.normalize(title)}|$playedAtUnixSeconds"

    /**
     * Unlike toScrobbles, likes are neither trimmed nor filtered, so blank titles pass through.
     */
    fun toTrackRefs(likes: List<LastFmPlay>): List<ImportedTrackRef> = likes.map {
        ImportedTrackRef(title = it.title, artist = it.artist, album = it.album)
    }
}
