/*
 * Serializable record of a new release group that stores its date as an epoch-day count and
 * derives the date, cover-art URL, MusicBrainz link and share text each time they are read.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable
import app.renlevo.android.model.MusicBrainzLinks.MusicBrainzEntityType

@Serializable
data class NewRelease(
    val releaseGroupMbid: String,
    val title: String,
    val artistName: String,
    val artistId: String?,
    val epochDay: Long,
    val primaryType: String,
) {
    /**
     * Converts back on every read; for example, epochDay 0 gives 1970-01-01.
     */
    val date: java.time.LocalDate get() = java.time.LocalDate.ofEpochDay(epochDay)

    val coverUrl: String get() = "https://coverartarchive.org/release-group/$releaseGroupMbid/front-250"

    val musicBrainzUrl: String? get() = MusicBrainzLinks.url(MusicBrainzEntityType.RELEASE_GROUP, releaseGroupMbid)

    val shareText: String get() {
        val artist = artistName.trim()
        // Leaves out the artist prefix when the name is blank after trimming.
        val primary = if (artist.isEmpty()) title else "$artist - $title"
        // With no MusicBrainz URL, only that first line is returned.
        val linkUrl = musicBrainzUrl ?: return primary
        return "$primary\n$linkUrl"
    }

    companion object {
        /**
         * Builds an instance from a LocalDate by storing its epoch-day count.
         */
        fun createRelease(
            releaseGroupMbid: String,
            title: String,
            artistName: String,
            artistId: String?,
            date: java.time.LocalDate,
            primaryType: String,
        ): NewRelease {
            return NewRelease(
                releaseGroupMbid = releaseGroupMbid,
                title = title,
                artistName = artistName,
                artistId = artistId,
                epochDay = date.toEpochDay(),
                primaryType = primaryType
            )
        }
    }
}
