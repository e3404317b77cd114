/*
 * Shows a short notification pill over its whole area, driven by a Notifier that callers create
 * once with rememberToastHostState. ToastHost reads the holder's current message and animates the
 * pill in when one exists. It then starts a timer that calls clear on the holder. Once current is
 * null again, the pill slides back out.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

/** State holder that survives recomposition. */
@Composable
fun rememberToastHostState(): Notifier = remember { Notifier() }

/**
 * The toast overlay. It floats a compact pill anchored to the top of its area
 * whenever [state] has a message, dismissing it after 1.8 seconds.
 */
@Composable
fun ToastHost(state: Notifier, modifier: Modifier = Modifier) {
    val colors = DesktopThemeColors.current
    val current = state.current

    // The key is the id, not the message, so a message with a new id cancels the pending delay and
    // gets a fresh 1800 ms. A message with an unchanged id keeps the running timer. When current
    // turns null the effect restarts and returns at once.
    LaunchedEffect(current?.id) {
        if (current == null) return@LaunchedEffect
        kotlinx.coroutines.delay(1800)
        state.clear()
    }

    // The Box fills the whole area and centres the pill at the top, so the toast floats over
    // sibling content instead of pushing it aside.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The offset -it moves the pill by its own full height, so it enters from above its
        // resting place and leaves the same way.
        AnimatedVisibility(
            visible = current != null,
            enter = fadeIn() + slideInVertically(initialOffsetY = { -it }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { -it }),
        ) {
            // Keep the last toast so it stays visible while the exit animation runs
            var shown by remember { mutableStateOf(current) }
            // A null current never overwrites shown. If message A is visible and current becomes
            // null, shown stays A, and the exiting pill still draws A's icon and text.
            if (current != null) shown = current
            shown?.let { note ->
                Row(
                    Modifier
                        .padding(top = Dimens.spacingS)
                        .shadow(10.dp, RoundedCornerShape(50))
                        .clip(RoundedCornerShape(50))
                        .background(colors.chrome)
                        .border(1.dp, colors.focused, RoundedCornerShape(50))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                        .widthIn(max = MaxToastWidth),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacingS),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        note.icon,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.accent,
                    )
                    // A single line with ellipsis keeps the pill's height fixed. Long text is cut
                    // to fit within MaxToastWidth, beside the icon and spacing.
                    Text(
                        note.text,
                        style = AppTypography.bodyS,
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Applied after the horizontal padding, so this limits the content inside the pill, not its outer
 * edge.
 */
private val MaxToastWidth = 420.dp
