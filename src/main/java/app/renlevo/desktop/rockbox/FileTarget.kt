/*
 * Holds one file together with the artist, album and name it belongs to.
 */
package app.renlevo.desktop.rockbox

import java.io.File

internal data class FileTarget(
    val artist: String,
    val album: String,
    val name: String,
    val file: File,
)
