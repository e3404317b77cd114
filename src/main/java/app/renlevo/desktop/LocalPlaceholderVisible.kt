package app.renlevo.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

private fun defaultPlaceholderVisible(): Boolean = false

/**
 * Whether artwork slots draw through [RemoteArtworkImpl]; false unless a value is provided.
 */
val LocalPlaceholderVisible: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { defaultPlaceholderVisible() }
