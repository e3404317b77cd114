/*
 * Provides the two items the recently played list shows instead of data: a spinner while loading
 * and an empty-state message when there is no scrobble history. Both are LazyItemScope lambdas,
 * created once and forwarded to private composables.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Composable lambdas used by RecentlyPlayedScene.
 */
internal object RecentlyPlayedSceneFixedContent {
    // ── Item lambdas ─────────────────────────────────────────────────────────

    val recentlyPlayedLoadingLambda: @Composable LazyItemScope.() -> Unit = {
        recentlyPlayedLoadingBody()
    }

    val recentlyPlayedEmptyLambda: @Composable LazyItemScope.() -> Unit = {
        recentlyPlayedEmptyBody()
    }

    // ── Composable helpers ─────────────────────────────────────────────────────

    @Composable
    private fun recentlyPlayedLoadingBody() {
        // No modifier is passed, unlike the radios spinner, which sets a minimum height.
        LoadingSpinner()
    }

    @Composable
    private fun recentlyPlayedEmptyBody() {
        showLibraryEmpty("No scrobbles yet", "Play something and your Last.fm history appears here.")
    }
}
