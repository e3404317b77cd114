/*
 * Search scene tabs in declaration order, each with its display title.
 */
package app.renlevo.desktop.scenes

enum class SearchTab(val title: String) { ARTISTS("Artists"), ALBUMS("Albums"), GENRES("Genres"), PLAYLISTS("Playlists"), SONGS("Songs") }
