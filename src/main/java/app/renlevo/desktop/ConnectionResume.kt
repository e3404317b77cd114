/*
 * Attempts to restore the connection; only on success does it clear the login-dismissed flag and
 * refresh, otherwise nothing changes.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState

internal suspend fun DesktopViewModel.resumeConnectionFromBlocker(loginDismissed: MutableState<Boolean>) {
    if (tryRestoreConnection()) {
        writeFlagValue(loginDismissed, false)
        refreshAfterConnect()
    }
}
