/*
 * Tabs of the library view, each carrying its display title.
 */
package app.renlevo.desktop.scenes

enum class LibraryTab(val title: String) { ARTISTS("Artists"), ALBUMS("Albums"), PLAYLISTS("Playlists") }
