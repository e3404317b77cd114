/*
 * Holds two Boolean filter flags alongside a callback that is handed a Boolean.
 */
package app.renlevo.desktop.scenes

internal class LibraryFilterState(
    val libraryOnly: Boolean,
    val emptiedAlbums: Boolean,
    val onChange: (Boolean) -> Unit,
)
