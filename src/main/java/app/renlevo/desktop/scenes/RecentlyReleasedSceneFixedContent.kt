/*
 * Provides fixed composables for the recently released scene. These are a music-note artwork
 * fallback and two empty-state messages: one for when downloaded-only browsing hides singles, and
 * one for when no recent singles exist. Each public lambda is created once with the object and
 * delegates to a private composable, so callers get the same instance every time.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Composable lambdas used by RecentlyReleasedScene.
 */
internal object RecentlyReleasedSceneFixedContent {
    // ── Shared small icons ────────────────────────────────────────────────────

    val musicNoteIconLambda: @Composable (String?, Modifier) -> Unit = { _, m ->
        musicNoteIconBody(m)
    }

    /**
     * Shown in place of the singles list. Its message asks the user to turn off downloaded-only
     * browsing.
     */
    val downloadedOnlyLambda: @Composable LazyItemScope.() -> Unit = {
        downloadedOnlyBody()
    }

    val noRecentSinglesLambda: @Composable LazyItemScope.() -> Unit = {
        noRecentSinglesBody()
    }

    // ── Composable helpers ─────────────────────────────────────────────────────

    @Composable
    private fun musicNoteIconBody(m: Modifier) {
        // The String? argument of musicNoteIconLambda is dropped; only the modifier reaches the
        // fallback.
        LibraryArtworkFallback(Icons.Filled.MusicNote, m)
    }

    @Composable
    private fun downloadedOnlyBody() {
        showLibraryEmpty(
            "Showing downloaded music only",
            "Turn off downloaded-only browsing to see singles.",
        )
    }

    @Composable
    private fun noRecentSinglesBody() {
        // The message describes singles as releases of one or two tracks, listed newest first.
        showLibraryEmpty(
            "No recent singles",
            "Releases with one or two tracks show up here, newest first.",
        )
    }
}
