/*
 * Does nothing unless notify is set. Otherwise it writes one of two reasons to standard error,
 * chosen by noFrostedGlassFlag, turns frostedWindow off in the settings store and deletes the
 * launch flag file.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.LaunchFlagFile

class FrostedGlassNotice(
    private val notify: Boolean,
    private val noFrostedGlassFlag: Boolean,
    private val controller: AppState,
) {
    suspend operator fun invoke() {
        if (!notify) return
        System.err.println(
            if (noFrostedGlassFlag) "[RenleVo] --no-frosted-glass: this window is opaque and Frosted Glass has been turned off."
            else "[RenleVo] the last frosted-glass launch was killed rather than closed, so this one is opaque and Frosted Glass has been turned off."
        )
        controller.settingsStore().update { it.copy(frostedWindow = false) }
        LaunchFlagFile.delete()
    }
}
