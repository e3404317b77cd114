package app.renlevo.android.model

/**
 * One row in the song menu. [wireName] identifies the action in serialized layouts;
 * [title] is the label shown to the user.
 */
enum class SongMenuAction(val wireName: String, val title: String) {
    /**
     * Wire names are stored in saved layouts, and parsing drops unknown names, so renaming one
     * silently removes that action from existing layouts.
     */
    SAVE_TO_LIBRARY("saveToLibrary", "Save to Library"),
    PLAY("play", "Play"),
    PLAY_NEXT("playNext", "Play Next"),
    ADD_TO_QUEUE("addToQueue", "Add to Queue"),
    PREVIEW("preview", "Preview"),
    COPY_SHARE_LINK("copyShareLink", "Copy Share Link"),
    SHUFFLE("shuffle", "Shuffle"),
    INSTANT_MIX("instantMix", "Start Instant Mix"),
    SHOW_ALBUM("showAlbum", "Show Album"),
    SHOW_ARTIST("showArtist", "Show Artist"),
    SHOW_ON_LASTFM("showOnLastFm", "Show on Last.fm"),
    SHOW_ON_MUSICBRAINZ("showOnMusicBrainz", "Show on ListenBrainz and MusicBrainz"),
    FAVORITE("favorite", "Favorite"),
    RATE("rate", "Rate"),
    SKIP_WHEN_ALBUM_PLAYS("skipWhenAlbumPlays", "Skip this song when the album plays"),
    SNOOZE("snooze", "Snooze for 30 days"),
    REFRESH_LYRICS("refreshLyrics", "Refresh Lyrics"),
    FLAG_LYRICS("flagLyrics", "Flag Lyrics"),
    ADD_TO_PLAYLIST("addToPlaylist", "Add to Playlist"),
    PLAY_FROM_PLAYLIST("playFromPlaylist", "Play from Playlist"),
    SONG_PATH("songPath", "Song Path to…"),
    SONG_PATH_TO_HERE("songPathToHere", "Song Path to Here"),
    GET_INFO("getInfo", "Get Info"),
    DOWNLOAD("download", "Download"),
    SEND_TO_WATCH("sendToWatch", "Send Track to Watch"),
    SHOW_IN_FINDER("showInFinder", "Show in Finder"),
    SEND_TO_ROCKBOX("sendToRockbox", "Send to Rockbox"),
    REMOVE_FROM_PLAYLIST("removeFromPlaylist", "Remove from Playlist");

    companion object {
        /** Lookup that returns null for unknown wire names instead of throwing. */
        fun fromWireName(s: String): SongMenuAction? = byWireName[s]

        /**
         * Wire names must stay unique. associateBy keeps only the last entry for a repeated key,
         * so a duplicate would make the earlier action unreachable by name.
         */
        private val byWireName: Map<String, SongMenuAction> = entries.associateBy { it.wireName }

        /** All known wire names, in declaration order. */
        val wireNames: List<String> = entries.map { it.wireName }
    }
}
