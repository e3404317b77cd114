/*
 * Converts between stored download records and Track values in both directions. toTrack folds a
 * record's separate composer credits into the Track's contributor list, and applyTrackMetadata
 * splits them back out with withoutComposers so composers are not stored twice.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.AudioFileExtensions
import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.RoleCredit
import app.renlevo.android.model.Track

// Plain mapping between persisted download records and domain Track records.
object DownloadMapper {

/**
 * Passes every record's trackId to IdNormalizer.allVariants and returns that set, so repeated IDs
 * collapse into one entry.
 */
fun trackIdsOf(records: List<DownloadRecord>): Set<String> = IdNormalizer.allVariants(records.map { it.trackId })

/**
 * The role match ignores case, so "Composer" entries are dropped too.
 */
fun withoutComposers(track: Track): List<RoleCredit> =
    track.contributors.filter { !it.role.equals("composer", ignoreCase = true) }

fun toTrack(record: DownloadRecord): Track {
    // Composer credits come first in contributors, each as a RoleCredit with role "composer",
    // followed by the stored role credits.
    val composerContributors = record.composerCredits.map { RoleCredit("composer", it.name, it.id) }
    val contributors = composerContributors + record.roleCredits
    // Takes the text after the last dot, lowercased: "Song.FLAC" gives "flac", and a name without
    // a dot gives "". Suffix stays null unless AudioFileExtensions accepts it.
    val extension = record.fileName.substringAfterLast('.', "").lowercase()
    return Track(
        id = record.trackId, title = record.title, album = record.album, artist = record.artist,
        albumId = record.albumId, artistId = record.artistId, coverArtId = record.coverArtId,
        trackNumber = record.trackNumber, discNumber = record.discNumber, year = record.year,
        genre = record.genre, genres = record.genres, albumArtist = record.albumArtist,
        albumArtistId = record.albumArtistId, duration = record.duration, bitRate = record.bitRate,
        contentType = record.contentType,
        suffix = extension.takeIf { AudioFileExtensions.isAudioExtension(it) },
        replayGainTrackDb = record.replayGainTrackDb, replayGainAlbumDb = record.replayGainAlbumDb,
        replayGainTrackPeak = record.replayGainTrackPeak, samplingRate = record.samplingRate,
        bitDepth = record.bitDepth, credits = record.artistCredits,
        contributors = contributors, explicitStatus = record.explicitStatus,
        missingOnServerSince = record.missingOnServerSince,
    )
}

/**
 * copy keeps trackId, fileName and every other unlisted field from the stored record.
 */
fun applyTrackMetadata(record: DownloadRecord, track: Track): DownloadRecord = record.copy(
    title = track.title, artist = track.artist, album = track.album,
    albumId = track.albumId, artistId = track.artistId, coverArtId = track.coverArtId,
    duration = track.duration, albumArtist = track.albumArtist, albumArtistId = track.albumArtistId,
    year = track.year, trackNumber = track.trackNumber, discNumber = track.discNumber,
    genre = track.genre, genres = track.genres, explicitStatus = track.explicitStatus,
    replayGainTrackDb = track.replayGainTrackDb, replayGainAlbumDb = track.replayGainAlbumDb,
    replayGainTrackPeak = track.replayGainTrackPeak, composerCredits = track.composers,
    roleCredits = withoutComposers(track),
    contentType = track.contentType, bitRate = track.bitRate, bitDepth = track.bitDepth,
    samplingRate = track.samplingRate, artistCredits = track.credits,
    missingOnServerSince = track.missingOnServerSince,
)
}
