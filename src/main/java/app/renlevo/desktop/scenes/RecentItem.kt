package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album
// A resume entry is a Continue here card's session playing on another player.
import app.renlevo.android.model.NowPlayingEntry as Section

/**
 * Sealed and private to this file, so a when over it covers only Resume and Disc.
 */
private sealed interface RecentItem {

    data class Resume(val entry: Section) : RecentItem

    data class Disc(val album: Album) : RecentItem
}
