/*
 * Data for one listed entry: display text, the file or folder to delete, and an optional click
 * handler.
 */
package app.renlevo.desktop.scenes

import java.io.File

internal data class RockboxRow(
    val title: String,
    val subtitle: String,
    val deleteTarget: File,
    val deleteIsFolder: Boolean,
    val onClick: (() -> Unit)? = null,
)
