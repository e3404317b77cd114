/*
 * Data value holding a name, a directory kind, and lists of folders and tracks, compared by
 * content.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.DirectoryFolder
import app.renlevo.desktop.scenes.DirectoryKind

data class Level(
    val name: String,
    val kind: DirectoryKind,
    val folders: List<DirectoryFolder>,
    val tracks: List<Track>,
)
