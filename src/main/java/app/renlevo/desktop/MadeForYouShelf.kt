package app.renlevo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.renlevo.android.model.ScheduleHelper
import app.renlevo.desktop.scenes.MixButtonTile
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Home's Made for You shelf: the mix playlists made for the signed-in user, each a tile under its
 * button's glyph and title, with how fresh it is (or its blend); a tile plays the mix. Settings'
 * Home page hides it (showMadeForYouShelf).
 */
@Composable
internal fun MadeForYouShelf(vm: DesktopViewModel) {
    val settings by vm.settingsStore.state.collectAsState()
    val playlists by vm.playlists.collectAsState()
    val mixes = remember(playlists) { vm.madeForYou() }
    if (!settings.showMadeForYouShelf || mixes.isEmpty()) return
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now().toString() }
    val strings = ScheduleHelper.UiStrings("Still learning you", "Updated today", "Updated yesterday")
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
        Text("Made for You", style = AppTypography.headline, color = DesktopThemeColors.colors.textPrimary)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
            items(mixes, key = { it.playlist.id }) { mix ->
                MixButtonTile(mix.button, mix.buttonTitle, mix.resolveText(today, strings, { "$it blend" }).orEmpty(), accentHex = settings.accentHex) {
                    scope.launch { vm.playTracks(vm.prepareTracks(vm.fetchPlaylistTracks(mix.playlist.id))) }
                }
            }
        }
    }
}
