/*
 * Converts the current settings state through the snapshot's fromState and writes the result into
 * the view model's settings store.
 */
package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot
import kotlinx.coroutines.CoroutineScope

class ApplyStateEffect(
  private val viewModel: DesktopViewModel,
  private val snapshot: DesktopSettingsSnapshot,
  private val settingsState: State<DesktopSettings>,
) {
  /**
   * The whole store content is replaced, using settingsState.value as read at call time.
   */
  suspend fun runIn(scope: CoroutineScope) { viewModel.settingsStore.replace(snapshot.fromState(settingsState.value)) }
}
