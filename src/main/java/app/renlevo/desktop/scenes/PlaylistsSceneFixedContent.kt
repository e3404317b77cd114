/*
 * Holds fixed composables for the playlists scene: a grid spinner item, two empty-state messages,
 * a fallback playlist icon and an icon sized to its container. Each public val holds a lambda that
 * forwards to a private composable. Because the vals live in an object, each lambda is created
 * once and every access returns the same instance.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf

/**
 * Composable lambdas used by PlaylistsScene.
 */
internal object PlaylistsSceneFixedContent {
    /**
     * The Int item index is ignored, so every spacer item shows the same spinner.
     */
    val gridSpacerLambda: @Composable LazyGridItemScope.(Int) -> Unit = {
        gridSpacerBody()
    }

    // ── Empty states ──────────────────────────────────────────────────────────

    val noPlaylistsLambda: @Composable LazyGridItemScope.() -> Unit = {
        noPlaylistsBody()
    }

    /**
     * Uses the same empty-state composable as noPlaylistsLambda, with a different icon and title.
     */
    val noMatchesLambda: @Composable LazyGridItemScope.() -> Unit = {
        noMatchesBody()
    }

    // ── Playlist artwork fallback icon ────────────────────────────────────────

    val playlistIconLambda: @Composable (String?, Modifier) -> Unit = { _, m ->
        playlistIconBody(m)
    }

    // ── Icon scaled to the available width ────────────────────────────────────

    val autoFixIconLambda: @Composable BoxWithConstraintsScope.() -> Unit = {
        autoFixIconBody()
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    @Composable
    private fun gridSpacerBody() {
        LoadingSpinner()
    }

    @Composable
    private fun noPlaylistsBody() {
        // Passes null for the third and fourth arguments and an empty trailing lambda.
        PlaylistEmptyMessage(Icons.Filled.Folder, "No playlists", null, null) {}
    }

    @Composable
    private fun noMatchesBody() {
        PlaylistEmptyMessage(Icons.Filled.PlaylistPlay, "No matches", null, null) {}
    }

    /**
     * Reads maxWidth from the enclosing BoxWithConstraintsScope, so it can only be called inside a
     * BoxWithConstraints.
     */
    @Composable
    private fun BoxWithConstraintsScope.autoFixIconBody() {
        // Draws the icon white at 92% opacity.
        val tint = Color.White.copy(alpha = 0.92f)
        // 30% of the available width, but never smaller than 20dp
        val size = maxOf(maxWidth * 0.3f, 20.dp)
        // With maxWidth 200dp the icon is 60dp. With 50dp, 30% gives 15dp, so the 20dp floor
        // applies. A null contentDescription marks the icon as decorative.
        Icon(Icons.Filled.AutoFixHigh, null, modifier = Modifier.size(size), tint = tint)
    }

    /**
     * The String? argument of playlistIconLambda is dropped, and only the modifier reaches
     * PlaylistIcon.
     */
    @Composable
    private fun playlistIconBody(m: Modifier) {
        PlaylistIcon(Icons.Filled.PlaylistPlay, m)
    }
}
