/*
 * Re-resolves the current navigation destination against the sidebar order, the hidden
 * destinations and showAll. Only when the resolved tab differs does it pass it, with the tab list
 * and flag states, to handleSourceChange.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

class RefreshStateEffect(
  private val settings: DesktopSettings,
  private val showAll: Boolean,
  private val destination: MutableState<NavDestination>,
  private val viewModel: DesktopViewModel,
  private val tabs: SnapshotStateList<LibraryRoute>,
  private val pinnedFlag: MutableState<Boolean>,
  private val sourceFlag: MutableState<Boolean>,
  private val sourceTitle: MutableState<String>,
) {
  /**
   * Composers are excluded only when composersAvailable equals true, so false or null leaves them
   * in.
   */
  suspend fun runIn(scope: CoroutineScope) { val resolved = NavigationTabs.resolveTab(destination.value, settings.sidebarOrder, settings.hiddenDestinations, showAll, excludeComposers = settings.composersAvailable == true)
    // Equal results skip source-change handling when the destination is already valid.
    if (resolved != destination.value) {
      handleSourceChange(viewModel, tabs, pinnedFlag, sourceFlag, sourceTitle, destination, resolved)
    }
  }
}
