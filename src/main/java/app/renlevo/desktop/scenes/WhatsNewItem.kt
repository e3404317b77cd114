/*
 * Immutable title, detail and icon; same shape as WhatsNewCard without url.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.vector.ImageVector

internal data class WhatsNewItem(
    val title: String,
    val detail: String,
    val icon: ImageVector,
)
