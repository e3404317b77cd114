/*
 * Returns the track's cover URL from the lyrics API when the compilation cover setting is on,
 * starting a fetch when the track or setting changes.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import app.renlevo.android.model.Track

@Composable
internal fun rememberCompilationSongCover(
    viewModel: DesktopViewModel,
    mini: Track?,
): String? {
    val compSetting by viewModel.settingsRepository().settings()
        .collectAsState()
    val compActive = compSetting.compilationSongCover

    val lyricsMap by viewModel.lyricsApi().coverUrls.collectAsState()

    // Keyed on track id and setting, so a fetch runs once per change rather than on every
    // recomposition.
    LaunchedEffect(mini?.id, compActive) {
        if (compActive && mini != null) viewModel.lyricsApi().fetchCover(mini)
    }

    // lyricsMap is a key so the URL is recomputed once a fetch fills the map.
    return remember(mini?.id, mini?.albumArtist, mini?.artist, compActive, lyricsMap) {
        viewModel.lyricsApi().coverUrl(mini, compActive)
    }
}
