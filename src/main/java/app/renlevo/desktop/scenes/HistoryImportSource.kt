/*
 * Holds step-by-step instructions for getting a listening-history export from each supported
 * service and bringing it into the app. Each entry carries a title, the ordered steps, an optional
 * note, and a link label with its URL. The companion's forSource maps an ImportSource to the
 * matching entry, or to null when the source has no such export.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.historyimport.ImportSource

/**
 * Where a user goes to get the export for a given service, and how to bring it into RenleVo.
 */
internal enum class HistoryImportSource(
    val title: String,
    val steps: List<String>,
    val note: String?,
    val linkTitle: String,
    val url: String,
) {
    /**
     * Steps are listed in the order the user follows them, ending back at Choose File in RenleVo.
     */
    SPOTIFY(
        title = "Get your Spotify data",
        steps = listOf(
            "Open spotify.com in a web browser and log in.",
            "Go to Account, then Account Privacy, then Download your data.",
            "Tick Account data (the past year, usually ready in about 5 days), " +
                "Extended streaming history (your whole history, can take up to 30 days), or both.",
            "Request the data. Spotify emails you a link when it is ready.",
            "Download the ZIP from that email.",
            "Back in RenleVo, use Choose File and pick the ZIP. The JSON files inside it work too.",
        ),
        note = null,
        linkTitle = "Open Account Privacy",
        url = "https://www.spotify.com/account/privacy/",
    ),
    /**
     * This entry sets a non-null note, so screens that show the note display it only here; SPOTIFY
     * passes null.
     */
    YOUTUBE_MUSIC(
        title = "Get your YouTube Music history",
        steps = listOf(
            "Open takeout.google.com in a web browser and sign in.",
            "Choose Deselect all, then tick only YouTube and YouTube Music.",
            "Open All YouTube data included and keep only history.",
            "Open Multiple formats and set History to JSON. " +
                "The default is HTML, which RenleVo cannot read.",
            "Choose Next step, export once as a .zip, then Create export.",
            "Wait for the email from Google. That takes minutes to hours, longer for a large account.",
            "Download the ZIP within about 7 days, then use Choose File in RenleVo and pick it. " +
                "The watch-history.json inside it works too.",
        ),
        note = "Only YouTube Music songs are imported. " +
            "Plain YouTube videos in the same history, and YouTube Music likes and playlists, are left out.",
        linkTitle = "Open Google Takeout",
        url = "https://takeout.google.com/",
    ),
    /**
     * This semicolon ends the constant list and is required because the enum declares members
     * after it.
     */
    ;

    /**
     * Holds the lookup from the model's ImportSource to these display instructions.
     */
    companion object {
        /**
         * Null for sources that have no downloadable history export.
         */
        fun forSource(source: ImportSource): HistoryImportSource? = when (source) {
            // The when has no else branch, so adding an ImportSource constant stops compilation
            // until it is mapped here.
            ImportSource.SPOTIFY -> SPOTIFY
            ImportSource.YOUTUBE_MUSIC -> YOUTUBE_MUSIC
            // LASTFM has no export entry, so callers get null and must handle it, for example by
            // not offering the instructions.
            ImportSource.LASTFM -> null
        }
    }
}
