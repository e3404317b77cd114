package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.primaryButton

/** The least height of a list's loading, empty or error message, so the header over it stays put. */
internal val stateBoxHeight = 240.dp

/** The message text of a [StateBox]. */
internal val stateBoxStyle: TextStyle get() = AppTypography.bodyMedium

/** A list item across the list's width that centres a loading, empty or error message. */
internal fun LazyListScope.stateItem(key: String, content: @Composable () -> Unit) = item(key = key) {
    Box(Modifier.fillParentMaxWidth().heightIn(min = stateBoxHeight), contentAlignment = Alignment.Center) { content() }
}

/** An icon, a title and a message; a button when [actionLabel] and [onAction] are given. */
@Composable
internal fun StateBox(icon: ImageVector, title: String, message: String, style: TextStyle, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    val colors = DesktopThemeColors.colors
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, contentDescription = null, tint = colors.textTertiary, modifier = Modifier.size(40.dp))
        Text(title, style = AppTypography.titleMedium, color = colors.textPrimary)
        Text(message, style = style, color = colors.textSecondary, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) primaryButton(actionLabel, onAction)
    }
}
