package app.renlevo.desktop

import androidx.compose.runtime.Composable
import app.renlevo.android.model.ScrollSpeed

/**
 * Exposes the lyrics scroll speed to composables through a provider that can
 * be installed at runtime; falls back to the default speed when none is set.
 */
object LyricsAnimationHolder {
    /**
     * Volatile so a provider installed on another thread is seen by the next read.
     */
    @Volatile private var provider: (() -> ScrollSpeed)? = null

    fun setProvider(provider: () -> ScrollSpeed) {
        this.provider = provider
    }

    /**
     * Returns DEFAULT until setProvider is called; the provider runs on every read.
     */
    @Composable
    fun current(): ScrollSpeed = provider?.invoke() ?: ScrollSpeed.default
}
