package app.renlevo.android.model

/** Label identifying a row in the Track Info sheet. */
enum class TrackInfoLabel {
    TITLE, ARTIST, ALBUM_ARTIST, COMPOSER, ALBUM, TRACK, YEAR, ORIGINAL_DATE, GENRE, GENRES,
    DURATION, BPM, RATING, PLAYS, COMMENT, GROUPING, MOODS,
    FORMAT, BITRATE, DOWNLOAD_QUALITY, MEASURED_BITRATE, SAMPLE_RATE, BIT_DEPTH, CHANNELS, SIZE, PATH,
    MUSICBRAINZ, ISRC,
    TRACK_GAIN, ALBUM_GAIN, TRACK_PEAK,
    FAVOURITE, DOWNLOADED,
    /**
     * CREDIT rows name their credit group in TrackInfoRow.role.
     */
    CREDIT,
}
