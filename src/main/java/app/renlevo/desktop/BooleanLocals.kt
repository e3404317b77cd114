package app.renlevo.desktop

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Boolean composition locals. [isCompactLocal] defaults to false,
 * [isExpandedLocal] and [isEnabledLocal] default to true.
 */
val isCompactLocal = staticCompositionLocalOf { false }
/**
 * These are static locals, so changing a provided value recomposes everything under the provider.
 */
val isExpandedLocal = staticCompositionLocalOf { true }
val isEnabledLocal = staticCompositionLocalOf { true }
fun getIsCompactLocal() = isCompactLocal
