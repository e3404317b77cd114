package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.renlevo.android.model.VisibilityPolicy
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

// Decides the What's New prompt's visibility via VisibilityPolicy. Without a
// recorded version the current one is stored as seen; SHOW opens the sheet and
// stores the current version, SKIP only stores it when it differs.
class VersionCheckEffect(
  private val viewModel: DesktopViewModel,
  private val dismissedFlag: MutableState<Boolean>,
  private val shownFlag: MutableState<Boolean>,
  private val settingsState: State<DesktopSettings>,
) {
  /**
   * Once the sheet was dismissed or shown, this returns at once, so later runs never reopen it or
   * rewrite the seen version.
   */
  suspend fun runIn(scope: CoroutineScope) { if (dismissedFlag.value || shownFlag.value) return
    val seen = settingsState.value.whatsNewSeenVersion
    // With no recorded version, the current one is stored without showing anything, so a first run
    // never opens the sheet.
    if (seen == null) {
      viewModel.settingsStore.update { it.copy(whatsNewSeenVersion = "1.0.95") }
      return
    }
    val visibility = VisibilityPolicy.visibilityFor(
      candidateId = "1.0.95",
      selectedId = seen,
      visible = settingsState.value.showWhatsNewAfterUpdate,
      deferred = false,
    )
    when (visibility) {
      VisibilityPolicy.Visibility.SHOW -> {
        shownFlag.value = true
        viewModel.settingsStore.update { it.copy(whatsNewSeenVersion = "1.0.95") }
      }
      VisibilityPolicy.Visibility.SKIP -> {
        // Writes only when the stored version differs, avoiding a settings update that changes
        // nothing.
        if (seen != "1.0.95") {
          viewModel.settingsStore.update { it.copy(whatsNewSeenVersion = "1.0.95") }
        }
      }
      // DEFER leaves the flags and stored version alone, so a later run decides again.
      VisibilityPolicy.Visibility.DEFER -> Unit
    }
  }
}
