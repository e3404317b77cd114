package app.renlevo.desktop

import app.renlevo.android.model.ExclusionKind
import app.renlevo.android.model.ExclusionRule
import app.renlevo.android.model.ExclusionScope

private class ShuffleCoroutine(
  val viewModel: DesktopViewModel,
  val scope: ExclusionScope,
  val id: String,
  val rule: ExclusionRule,
) {
  /**
   * The check is keyed on SHUFFLE, scope and id, so the rule must describe that same item or
   * toggling misbehaves.
   */
  suspend fun runSuspend() {
    // Toggles the rule: removes it when the item is already excluded, otherwise adds it.
    if (viewModel.exclusionStore.hasExclusion(ExclusionKind.SHUFFLE, scope, id)) {
      viewModel.exclusionStore.removeExclusion(rule)
    } else {
      viewModel.exclusionStore.addExclusion(rule)
    }
  }
}
