package app.renlevo.desktop.scenes

import androidx.compose.runtime.DisposableEffectResult

/**
 * The value a [DisposableEffect] block hands back: Compose calls [dispose] when the effect's keys
 * change or the composable leaves the composition.
 */
internal class DisposeHandle(private val onDispose: () -> Unit) : DisposableEffectResult {
    /**
     * Runs onDispose on every call, with nothing to stop it running twice.
     */
    override fun dispose() = onDispose()
}
