/*
 * Holds an immutable title and detail text pair, compared by value.
 */
package app.renlevo.desktop.scenes

data class SmartPlaylistEmptyState(
    val title: String,
    val detail: String,
)
