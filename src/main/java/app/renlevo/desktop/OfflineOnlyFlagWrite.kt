package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

/** Persist the offline-only flag through the shared settings store. */
internal suspend fun CoroutineScope.runOn(appController: AppController, flag: Boolean) {
    // Each update starts from the current settings and replaces only the offline-only flag.
    appController.settingsStore.update { it.withFlag(flag) }
}

private fun DesktopSettings.withFlag(flag: Boolean): DesktopSettings = copy(offlineOnly = flag)
