package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import kotlinx.coroutines.flow.flowOf

// Host-side overlay: a dimmed backdrop holding a scrollable card that shows the
// view for the current scene.
@Composable
fun ListenTogetherHost(session: TogetherSession?, tracks: List<Track>, index: Int) {
    val listenState by ListenTogetherController.state.collectAsState()
    // A null state means the overlay is closed, so nothing is drawn.
    val scene = listenState ?: return
    val colors = DesktopThemeColors.current
    val hostStateFlow = session?.hostState ?: flowOf(null)
    // The first value comes from the flow's current value, so an existing host state shows on the
    // first frame rather than starting as null. With no session this stays null.
    val hostState = hostStateFlow.collectAsState(session?.hostState?.value).value
    val card = RoundedCornerShape(AppShapes.cardRadius)
    // A tap on the dimmed area outside the card resets the controller, which closes the overlay.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .onPress { ListenTogetherController.resetController() },
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background so the fill follows the rounded corners. Padding comes
        // after verticalScroll so it scrolls with the content.
        Column(
            modifier = Modifier
                .width(460.dp)
                .heightIn(max = 620.dp)
                .shadow(24.dp, card)
                .clip(card)
                .background(colors.chrome)
                .border(1.dp, colors.focused, card)
                .onPress { /* swallow taps so they don't reach the backdrop */ }
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Join switches to the guest view as soon as a host state arrives. Until then it shows
            // the join form with the prefill.
            when (scene) {
                ListenTogetherController.ListenTogetherState.Host ->
                    hostView(session, tracks, index)
                is ListenTogetherController.ListenTogetherState.Join ->
                    if (hostState != null) GuestView(session, hostState) else joinView(session, scene.prefill)
                ListenTogetherController.ListenTogetherState.Guest -> GuestView(session, hostState)
            }
        }
    }
}
