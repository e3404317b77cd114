/*
 * Ends a composition effect by releasing the session hold, but only if enabled was true when it
 * was built.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.DisposableEffectResult
import app.renlevo.android.api.link.RemoteSession

private class ListenerDisposable(
    private val enabled: Boolean,
    private val session: RemoteSession?,
) : DisposableEffectResult {
    override fun dispose() {
        if (enabled) session?.updateHold(false)
    }
}
