package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row in the "Made for you" list: a glyph, a title, a subtitle and the
 * action run when the row is tapped.
 */
internal data class MadeForYouRow(
    val title: String,
    val subtitle: String,
    val glyph: ImageVector = Icons.Filled.Explore,
    val showsSmartBadge: Boolean = false,
    val onTap: () -> Unit,
)
