package app.renlevo.desktop.scenes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

/**
 * The picker's Listen Together section: the joined host or the hosted session when there is one,
 * otherwise starting or joining one. Each choice opens the Listen Together overlay and closes the
 * picker through [onDismiss].
 */
@Composable
fun TogetherPlayOn(session: TogetherSession, onDismiss: () -> Unit) {
    val c = DesktopThemeColors.colors
    val joined = session.hostState.collectAsState().value
    val hosted = session.sessionFlow.collectAsState().value?.takeIf { !it.isClosed }
    Text(
        "Listen Together",
        color = c.textTertiary,
        style = AppTypography.bodySmall().copy(fontWeight = FontWeight.SemiBold),
        modifier = Modifier.padding(start = Dimens.Spacing.medium, top = Dimens.Spacing.medium),
    )
    @Composable
    fun row(text: String, onClick: () -> Unit) = Text(
        text,
        color = c.textPrimary,
        style = AppTypography.bodyMedium(),
        modifier = Modifier
            .clickable { onClick(); onDismiss() }
            .padding(horizontal = Dimens.Spacing.medium, vertical = 8.dp),
    )
    when {
        joined != null -> row(ListenTogetherMessages.listeningWithLabel(joined.name)) {
            ListenTogetherController.setState(ListenTogetherController.ListenTogetherState.Guest)
        }
        hosted != null -> {
            val guests = hosted.guests.collectAsState().value
            row("Listen Together · " + ListenTogetherMessages.guestCountLabel(guests.size)) {
                ListenTogetherController.setState(ListenTogetherController.ListenTogetherState.Host)
            }
        }
        else -> {
            row("Start Listen Together") { ListenTogetherController.onSessionStateChanged(session) }
            row("Join Listen Together") {
                ListenTogetherController.setState(ListenTogetherController.ListenTogetherState.Join(""))
            }
        }
    }
}
