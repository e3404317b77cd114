package app.renlevo.desktop

import app.renlevo.android.model.ExclusionKind
import app.renlevo.android.model.ExclusionRule
import app.renlevo.android.model.ExclusionScope
import app.renlevo.android.model.Track

internal class ScrobbleExclusionToggle(
  val viewModel: DesktopViewModel,
  val track: Track,
  val rule: ExclusionRule,
) {
  /**
   * The presence check is keyed on SCROBBLE, TRACK and track.id, so the rule must describe that
   * same track for the toggle to work.
   */
  suspend fun runSuspend() {
    // Toggles the rule: removes it when the track is already excluded, otherwise adds it.
    if (viewModel.exclusionStore.hasExclusion(ExclusionKind.SCROBBLE, ExclusionScope.TRACK, track.id)) {
      viewModel.exclusionStore.removeExclusion(rule)
    } else {
      viewModel.exclusionStore.addExclusion(rule)
    }
  }
}
