/*
 * Immutable card data with title, detail, icon and an optional url.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.vector.ImageVector

internal data class WhatsNewCard(
    val title: String,
    val detail: String,
    val icon: ImageVector,
    val url: String? = null,
)
