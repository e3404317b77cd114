package app.renlevo.desktop.data

import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.ExplicitStatus
import app.renlevo.android.model.RoleCredit
import kotlinx.serialization.Serializable

/**
 * One downloaded track in the download index: the file it was saved as, where and when it came
 * from, and the track's metadata at that time (see [DownloadMapper]).
 */
@Serializable
data class DownloadRecord(
    val trackId: String,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArtId: String? = null,
    val duration: Int? = null,
    val fileName: String,
    val sizeBytes: Long = 0L,
    val downloadedAtMs: Long = 0L,
    val serverKey: String? = null,
    val autoCached: Boolean = false,
    val albumArtist: String? = null,
    val albumArtistId: String? = null,
    val year: Int? = null,
    val trackNumber: Int? = null,
    val discNumber: Int? = null,
    val genre: String? = null,
    val genres: List<String> = emptyList(),
    val requestedTier: String? = null,
    val lyricsJson: String? = null,
    val explicitStatus: ExplicitStatus = ExplicitStatus.UNKNOWN,
    val replayGainTrackDb: Float? = null,
    val replayGainAlbumDb: Float? = null,
    val replayGainTrackPeak: Float? = null,
    val composerCredits: List<ArtistCredit> = emptyList(),
    val roleCredits: List<RoleCredit> = emptyList(),
    val libraryId: String? = null,
    val contentType: String? = null,
    val bitRate: Int? = null,
    val bitDepth: Int? = null,
    val samplingRate: Int? = null,
    val artistCredits: List<ArtistCredit> = emptyList(),
    val missingOnServerSince: Long? = null,
)
