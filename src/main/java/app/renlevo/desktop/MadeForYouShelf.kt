package app.renlevo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.renlevo.android.model.ScheduleHelper
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Home's RenleVo Mixes shelf: the mix playlists that the server's RenleVo Mixes plugin made for the signed-in user, each the
 * `RadioListItemContent` cell: a card with the mix's cover (or its drawn `MixCover`) and, with the compact
 * tile size, a tile under its button's glyph and title; both say how fresh it is (or its blend's taste match).
 * A click opens the mix's page, the play button that hovering a card shows plays it, a secondary click refreshes it. Hidden while there
 * is none; Customize Home hides it.
 */
@Composable
internal fun MadeForYouShelf(vm: DesktopViewModel, onOpen: (app.renlevo.android.model.Playlist) -> Unit) {
    val settings by vm.settingsStore.state.collectAsState()
    val playlists by vm.playlists.collectAsState()
    val mixes = remember(playlists) { vm.madeForYou() }
    if (mixes.isEmpty()) return
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now().toString() }
    val strings = ScheduleHelper.UiStrings("Still learning you", "Updated today", "Updated yesterday")
    val cell = app.renlevo.desktop.scenes.RadioListItemContent(mixes, today, settings.homeTileDensity == app.renlevo.android.model.CardDensity.COMPACT,
        onArtistClick = { id -> mixes.firstOrNull { it.playlist.id == id }?.let { onOpen(it.playlist) } },
        // A secondary click asks for a new take on that mix: a reroll of its kind in the control playlist (RefreshRecommendationsJob).
        onSecondary = { id -> mixes.firstOrNull { it.playlist.id == id }?.let { mix -> vm.currentApi?.let { api ->
            scope.launch { RefreshRecommendationsJob(api, vm, mix.mix.type)(this) } } } },
        onPress = { id -> scope.launch { vm.playMix(id) } },
        uiStrings = strings, showArtwork = true, coverResolver = { id -> vm.coverUrlFor(id, 300).orEmpty() },
        coverTag = vm.serverConfig.value?.username.orEmpty(), colors = DesktopThemeColors.colors)
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
        Text(app.renlevo.desktop.scenes.HomeSection.RENLEVO_MIXES.displayTitle, style = AppTypography.headline, color = DesktopThemeColors.colors.textPrimary)
        app.renlevo.desktop.scenes.PagedShelfRow(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
            items(mixes.size, key = { mixes[it].playlist.id }) { cell.invoke(this, it) }
        }
    }
}
