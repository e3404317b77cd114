package app.renlevo.desktop.scenes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.renlevo.android.model.SongMenuLayout
import app.renlevo.desktop.data.DesktopSettings

/** The scenes' state that each settings value is applied to, under the name its collector (`StateApplyCollector`) gives it. */
typealias StateApplier = SongMenuLayoutState

object SongMenuLayoutState {
    /**
     * This stays at the default layout until applyFilter is called, and only applyFilter can
     * change it.
     */
    var filter by mutableStateOf(SongMenuLayout.Default)
        private set

    fun applyFilter(s: DesktopSettings) {
        filter = s.songMenu
    }

    fun applyState(s: DesktopSettings) = applyFilter(s)
}
