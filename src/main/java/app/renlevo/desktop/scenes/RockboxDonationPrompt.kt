/*
 * Shows a modal donation prompt over a dimmed backdrop that covers the whole area. The prompt is a
 * fixed-width card holding a title, a short explanation, two donation buttons and a connect
 * button. Neither donation button opens anything itself: each passes a fixed address to the
 * caller's onOpenUrl. The connect button only calls onConnect. The prompt keeps no state of its
 * own, so hiding it depends on what the caller does in these callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

@Composable
fun RockboxDonationPrompt(onOpenUrl: (String) -> Unit, onConnect: () -> Unit) {
    val colors = DesktopThemeColors.current()
    val shape = RoundedCornerShape(AppShapes.modal)
    // The half-transparent black box fills the available space and centers the card, which dims
    // everything behind it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        // Modifier order matters here. Shadow, clip, background and border all use the same
        // rounded shape, so the fill and the outline follow the corners. Padding comes last so
        // that it insets the content inside the border rather than outside it.
        Column(
            Modifier.width(420.dp).shadow(24.dp, shape).clip(shape).background(colors.chrome)
                .border(1.dp, colors.focused, shape).onPress { }.padding(Dimens.space5),
            verticalArrangement = Arrangement.spacedBy(Dimens.space3), horizontalAlignment = Alignment.Start,
        ) {
            Text("NaviSyncRock is free on Linux", style = AppTypography.title(), color = colors.textPrimary)
            Text(
                "The full Rockbox sync, the paid add-on on the Mac, costs nothing here. If it earns a place in your setup, please consider supporting the work.",
                style = AppTypography.body(), color = colors.textSecondary,
            )
            // Both donation buttons get weight 1f, so they split the row's width equally after the
            // space2 gap.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.space2), verticalAlignment = Alignment.Top) {
                // The click lambda defers to openBuyMeACoffee, which sends a fixed address through
                // onOpenUrl.
                SwitchRow("Buy Me a Coffee", Icons.Filled.LocalCafe, Color(0xFFFFDD00), Color.Black, { openBuyMeACoffee(onOpenUrl) }, Modifier.weight(1f))
                SwitchRow("PayPal", Icons.Filled.Favorite, Color(0xFF0070BA), Color.White, { openPayPal(onOpenUrl) }, Modifier.weight(1f))
            }
            // Arrangement.End pushes the single button to the card's right edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                primaryButton("Connect my player", onConnect)
            }
        }
    }
}

/**
 * Only forwards a constant address to the callback; opening it is left to the caller.
 */
private fun openBuyMeACoffee(onOpenUrl: (String) -> Unit) = onOpenUrl("https://buymeacoffee.com/exampleauthor")

/**
 * Works the same way as the other donation helper, with a different fixed address.
 */
private fun openPayPal(onOpenUrl: (String) -> Unit) = onOpenUrl("https://paypal.me/exampleauthor")
