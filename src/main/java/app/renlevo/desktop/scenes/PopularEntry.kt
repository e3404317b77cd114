/*
 * Holds a title, artist, hue and icon; being private, only this file can use it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.vector.ImageVector

private class PopularEntry(
    val title: String,
    val artist: String,
    val hue: Float,
    val glyph: ImageVector,
)
