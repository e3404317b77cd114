package app.renlevo.android.model.historyimport

/** The services whose listening history can be imported. */
enum class ImportSource(val raw: String) {
    /**
     * raw holds each service's string identifier.
     */
    SPOTIFY("spotify"),
    LASTFM("lastfm"),
    YOUTUBE_MUSIC("youtubeMusic");
}
