/*
 * Shows a centred, focusable popup for planning a path between two songs while the controller's
 * songPath flow holds a start song and a planner. The planner's state flow decides what shows: a
 * search field for choosing the destination or the chosen destination, the stop count, and then a
 * message or the found path. Choosing a destination calls setDestination and then starts
 * planner.search at once. Find Path repeats the search after the stops change. The found path can
 * be played or saved as a playlist. Dismissing the popup, Close and Play all go through
 * vm.closeSongPath.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.android.model.SaveState
import app.renlevo.android.model.SearchOutcome
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppController
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.tileClickable
import kotlinx.coroutines.launch

/**
 * The Song Path sheet (Song Path to… and Song Path to Here in the song menu): the songs the server finds
 * between a song and the one a path ends on, in the number of stops asked for; Play plays them, Save as
 * Playlist keeps them. Shows while the view model plans one.
 */
@Composable
fun SongPathHost(vm: AppController) {
    // When songPath holds null, this returns before anything is drawn, so no popup shows.
    val (start, planner) = vm.songPath.collectAsState().value ?: return
    val state by planner.state.collectAsState()
    val songs by vm.songs.collectAsState()
    val scope = rememberCoroutineScope()
    val colors = DesktopThemeColors.colors
    // Keyed on the planner, so each new path request starts with an empty search field.
    var query by remember(planner) { mutableStateOf("") }
    // Joins the title and artist with a dash and drops either one when it is null. For example,
    // title "Blue" with no artist gives just "Blue".
    val label = { t: Track -> listOfNotNull(t.title, t.artist).joinToString(" — ") }
    // line and action build composable lambdas instead of drawing directly, which is why every
    // call site ends with an extra ().
    val line = { text: String -> @Composable { Text(text, color = colors.textPrimary, style = AppTypography.body) } }
    val action = { text: String, onClick: () -> Unit -> @Composable {
        Text(text, color = colors.accentSolid, style = AppTypography.body,
            modifier = Modifier.background(colors.focused).tileClickable(onClick).padding(horizontal = Dimens.small, vertical = 4.dp))
    } }
    Popup(alignment = Alignment.Center, onDismissRequest = vm::closeSongPath, properties = PopupProperties(focusable = true)) {
        Column(Modifier.width(460.dp).background(colors.chrome).padding(Dimens.medium), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Song Path", color = colors.textPrimary, style = AppTypography.headline)
            line("From ${label(start)}")()
            val destination = state.destination
            if (destination != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    line("To ${label(destination)}")()
                    // Clearing the destination brings back the search field, which still holds the
                    // earlier query because query is keyed only on the planner.
                    action("Change") { planner.clearDestination() }()
                }
            } else {
                OutlinedTextField(query, { query = it }, singleLine = true, label = { Text("The song it ends on") })
                // Suggestions appear only for a non-blank query. The start song is left out, and
                // each label is matched without case against the trimmed query. At most the first
                // six matches are shown, in the order of the loaded songs. A query of " moon "
                // matches "Blue Moon — Ann".
                songs.filter { query.isNotBlank() && it.id != start.id && label(it).contains(query.trim(), ignoreCase = true) }.take(6).forEach { t ->
                    action(label(t)) { planner.setDestination(t); scope.launch { planner.search() } }()
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                line("Stops: ${state.stops}")()
                // No bound is applied here. setStops gets one less or one more than the current
                // state.stops.
                action("−") { planner.setStops(state.stops - 1) }()
                action("+") { planner.setStops(state.stops + 1) }()
                // Only offered once a destination is set. This is how a search runs again after
                // the stops change.
                if (destination != null) action("Find Path") { scope.launch { planner.search() } }()
            }
            // Only Found lists the numbered path with its Play and Save buttons. Every other
            // outcome shows at most one line.
            when (val outcome = state.outcome) {
                SearchOutcome.None -> {}
                SearchOutcome.Finding -> line("Finding a path…")()
                SearchOutcome.NoPath -> line("No path joins these songs.")()
                SearchOutcome.Failed -> line("The server could not find a path.")()
                is SearchOutcome.Found -> {
                    outcome.path.forEachIndexed { i, t -> Text("${i + 1}. ${label(t)}", color = colors.textSecondary, style = AppTypography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The path goes through prepareTracks before it plays, and the sheet
                        // closes right after.
                        action("Play") { vm.playTracks(vm.prepareTracks(outcome.path)); vm.closeSongPath() }()
                        // The playlist name is built from both titles. With no destination, the
                        // part after "to" is empty.
                        action("Save as Playlist") {
                            scope.launch { SaveRouteJob(planner, "Song Path: ${start.title} to ${destination?.title.orEmpty()}").runSuspend(this) }
                        }()
                        // Any other save state shows nothing next to the buttons.
                        when (state.saveState) {
                            SaveState.SAVING -> line("Saving…")()
                            SaveState.SAVED -> line("Saved.")()
                            SaveState.FAILED -> line("Not saved.")()
                            else -> {}
                        }
                    }
                }
            }
            // Close calls the same handler as dismissing the popup.
            action("Close", vm::closeSongPath)()
        }
    }
}
