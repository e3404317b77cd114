package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

/**
 * Sealed and private to this file, so a when over it covers only Resume and Disc.
 */
private sealed interface RecentItem {

    data class Resume(val entry: Section) : RecentItem

    data class Disc(val album: Album) : RecentItem
}
