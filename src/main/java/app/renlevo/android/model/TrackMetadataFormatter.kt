/*
 * Turns a Track, plus facts the caller supplies about this device, into ordered groups of label
 * and value rows for showing track details. buildSections fills eight groups in a fixed order:
 * track, credits, comment, tags, file, identifiers, replay gain and on this device. Most rows go
 * through buildFields, which drops missing or blank values, and any group left with no rows is
 * removed at the end. Private Track extensions build the artist, album artist, composer and
 * track-number text, and the number formatters turn seconds, decibels, peaks and byte counts into
 * strings.
 */
package app.renlevo.android.model

object TrackMetadataFormatter {

    /**
     * Groups come out in the order they are appended, and rows within a group follow argument
     * order. Optional arguments left at their defaults simply produce no row or fall back to track
     * fields.
     */
    fun buildSections(
        track: Track,
        isDownloaded: Boolean? = null,
        albumOriginalYear: Int? = null,
        channelLabel: (Int) -> String? = { null },
        downloadQuality: String? = null,
        measuredBitrateKbps: Int? = null,
        sampleRate: Int? = null,
        yesNo: (Boolean) -> String = { if (it) "Yes" else "No" },
    ): List<TrackInfoGroup> {
        val sections = mutableListOf<TrackInfoGroup>()

        sections += TrackInfoGroup(
            TrackInfoSection.TRACK,
            buildFields(
                TrackInfoLabel.TITLE to track.title,
                TrackInfoLabel.ARTIST to track.artistNames(),
                TrackInfoLabel.ALBUM_ARTIST to track.albumArtistNames(),
                TrackInfoLabel.COMPOSER to track.composerNames(),
                TrackInfoLabel.ALBUM to track.album,
                TrackInfoLabel.TRACK to track.trackNumberText(),
                TrackInfoLabel.YEAR to track.year?.toString(),
                TrackInfoLabel.ORIGINAL_DATE to
                    (track.originalReleaseYear ?: albumOriginalYear)?.toString(),
                (if (StringListCleaner.hasMultipleNames(track.genresList)) TrackInfoLabel.GENRES else TrackInfoLabel.GENRE) to
                    StringListCleaner.joinNames(track.genresList),
                TrackInfoLabel.DURATION to track.duration?.formatDuration(),
                TrackInfoLabel.BPM to track.bpm?.takeIf { it > 0 }?.toString(),
                TrackInfoLabel.RATING to track.userRating?.let { "$it/5" },
                TrackInfoLabel.PLAYS to track.playCount?.takeIf { it > 0 }?.toString(),
            ),
        )

        // True only when the track group already shows composer text, so groupCredits is told
        // about it and the composer can stay out of the credits.
        val credits = TrackCreditBuilder.groupCredits(
            track = track,
            excludeComposer = track.composerNames() != null,
        )
        sections += TrackInfoGroup(
            TrackInfoSection.CREDITS,
            credits.map { credit ->
                TrackInfoRow(
                    label = TrackInfoLabel.CREDIT,
                    value = credit.getJoinedNames(),
                    role = credit.role,
                )
            },
        )

        val comment = track.comment
        // The comment skips buildFields so it can be marked as prose; a null or blank comment
        // gives an empty group, which the final filter removes.
        sections += TrackInfoGroup(
            TrackInfoSection.COMMENT,
            if (comment.isNullOrBlank()) {
                emptyList()
            } else {
                listOf(TrackInfoRow(TrackInfoLabel.COMMENT, comment, prose = true))
            },
        )

        sections += TrackInfoGroup(
            TrackInfoSection.TAGS,
            buildFields(
                TrackInfoLabel.GROUPING to
                    track.groupings.joinToString(", ").takeIf { it.isNotBlank() },
                TrackInfoLabel.MOODS to
                    track.moods.joinToString(", ").takeIf { it.isNotBlank() },
            ),
        )

        // Format prefers the upper-cased suffix and falls back to contentType. A sampleRate
        // argument overrides track.samplingRate, and zero or negative numbers give null, so no row
        // appears.
        sections += TrackInfoGroup(
            TrackInfoSection.FILE,
            buildFields(
                TrackInfoLabel.FORMAT to (track.suffix?.uppercase() ?: track.contentType),
                TrackInfoLabel.BITRATE to track.bitRate?.let { "$it kbps" },
                TrackInfoLabel.DOWNLOAD_QUALITY to downloadQuality,
                TrackInfoLabel.MEASURED_BITRATE to
                    measuredBitrateKbps?.takeIf { it > 0 }?.let { "$it kbps" },
                TrackInfoLabel.SAMPLE_RATE to
                    (sampleRate ?: track.samplingRate)?.takeIf { it > 0 }?.let { "$it Hz" },
                TrackInfoLabel.BIT_DEPTH to
                    track.bitDepth?.takeIf { it > 0 }?.let { "$it-bit" },
                TrackInfoLabel.CHANNELS to track.channelCount?.takeIf { it > 0 }?.let {
                    // When channelLabel has no name for a count, the bare number is shown, e.g. 2
                    // becomes "2".
                    channelLabel(it) ?: it.toString()
                },
                TrackInfoLabel.SIZE to track.size?.formatSize(),
                TrackInfoLabel.PATH to track.path,
            ),
        )

        sections += TrackInfoGroup(
            TrackInfoSection.IDENTIFIERS,
            buildFields(
                TrackInfoLabel.MUSICBRAINZ to track.musicBrainzId,
                TrackInfoLabel.ISRC to track.isrc.mapNotNull { it.takeIf(String::isNotBlank) }
                    .joinToString(", ")
                    .takeIf { it.isNotBlank() },
            ),
        )

        sections += TrackInfoGroup(
            TrackInfoSection.REPLAY_GAIN,
            buildFields(
                TrackInfoLabel.TRACK_GAIN to
                    track.replayGainTrackDb?.let { "${it.formatDecibels()} dB" },
                TrackInfoLabel.ALBUM_GAIN to
                    track.replayGainAlbumDb?.let { "${it.formatDecibels()} dB" },
                TrackInfoLabel.TRACK_PEAK to
                    track.replayGainTrackPeak?.let { it.formatPeak() },
            ),
        )

        // An unstarred track gets no favourite row rather than a "No" row. The downloaded row
        // appears only when the caller passes a non-null isDownloaded.
        sections += TrackInfoGroup(
            TrackInfoSection.ON_THIS_DEVICE,
            buildFields(
                TrackInfoLabel.FAVOURITE to
                    if (track.isStarred) yesNo(true) else null,
                TrackInfoLabel.DOWNLOADED to
                    isDownloaded?.let(yesNo),
            ),
        )

        // Callers never receive a group with no rows.
        return sections.filter { it.rows.isNotEmpty() }
    }

    /**
     * Blank text is treated like null, so a whitespace-only value yields no row.
     */
    private fun buildFields(vararg fields: Pair<TrackInfoLabel, String?>): List<TrackInfoRow> =
        fields.mapNotNull { (label, text) ->
            text
                ?.takeIf { it.isNotBlank() }
                ?.let { TrackInfoRow(label = label, value = it) }
        }

    private fun Track.artistNames(): String? {
        val names = credits.map { it.name }.filterNot { name -> name.isBlank() }
        // Two or more credit names are joined, e.g. "A • B". One name is used alone, and with none
        // it falls back to the artist field, which is not checked for blank here; buildFields
        // drops a blank result later.
        return if (names.size > 1) names.joinToString(" • ") else names.firstOrNull() ?: artist
    }

    private fun Track.albumArtistNames(): String? {
        val names = albumArtists.map { it.name }.filterNot { name -> name.isBlank() }
        // The albumArtists list wins over the single albumArtist field.
        if (names.isNotEmpty()) return names.joinToString(" • ")
        return albumArtist?.takeIf { it.isNotBlank() }
    }

    private fun Track.composerNames(): String? {
        // displayComposer, when not blank, takes precedence over joining the composers list.
        displayComposer?.takeIf { it.isNotBlank() }?.let { return it }
        return composers
            .mapNotNull { it.name.takeIf(String::isNotBlank) }
            .joinToString(", ")
            .takeIf { it.isNotBlank() }
    }

    /**
     * The disc is shown only when it is above 1: track 3 on disc 2 gives "3 (disc 2)", while disc
     * 1 or null gives "3".
     */
    private fun Track.trackNumberText(): String? =
        trackNumber?.let { number ->
            if ((discNumber ?: 0) > 1) {
                "$number (disc ${discNumber ?: 0})"
            } else {
                number.toString()
            }
        }

    /**
     * Seconds become minutes and zero-padded seconds, e.g. 185 gives "3:05". Minutes are not split
     * into hours, so 3725 gives "62:05".
     */
    fun Int.formatDuration(): String =
        "%d:%02d".format(this / 60, this % 60)

    /**
     * Like the other formatters, this uses String.format with the default locale, so the decimal
     * separator follows the device locale.
     */
    private fun Float.formatDecibels(): String =
        "%.2f".format(this)

    private fun Float.formatPeak(): String =
        "%.4f".format(this)

    /**
     * Sizes below 1024 stay in bytes. Otherwise the value is divided by 1024 per unit step, and
     * values of 100 or more drop the decimal: 1536 gives "1.5 KB", and 157286400 gives "150 MB".
     */
    fun Long.formatSize(): String {
        if (this < 1024) return "$this B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = toDouble() / 1024.0
        var unitIndex = 0
        // Division stops at TB, so very large sizes show as many TB instead of a larger unit.
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex += 1
        }
        return if (value >= 100) {
            "%.0f %s".format(value, units[unitIndex])
        } else {
            "%.1f %s".format(value, units[unitIndex])
        }
    }
}
