/*
 * Decides whether the side panel is docked or floating, and bounds its width while it is dragged.
 */
package app.renlevo.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.data.LyricsLayout
import app.renlevo.desktop.scenes.PanelTab

object SidebarLayout {
    val compactWidth = 340.dp
    private val expandedWidth = 820.dp
    private val breakpoint = 640.dp

    /**
     * Given the same inputs, exactly one of this and isFloatingVisible holds while a panel is open
     * and not detached.
     */
    fun isDockedVisible(layout: LyricsLayout, panel: PanelTab, detached: Boolean) =
        layout == LyricsLayout.DOCKED && panel != PanelTab.NONE && !detached

    fun isFloatingVisible(layout: LyricsLayout, panel: PanelTab, detached: Boolean) =
        layout != LyricsLayout.DOCKED && panel != PanelTab.NONE && !detached

    fun isFloatingNarrow(layout: LyricsLayout, panel: PanelTab, width: Dp) =
        layout != LyricsLayout.DOCKED && panel != PanelTab.NONE && width < breakpoint

    /**
     * The upper bound is expanded plus compact width plus tolerance, e.g. 820 + 340 + 8 = 1168dp.
     */
    fun isInsideDragZone(edge: Dp, pointerX: Dp, tolerance: Dp) =
        pointerX < edge && pointerX < expandedWidth + compactWidth + tolerance

    fun clampWidth(start: Dp, delta: Dp, maxCap: Dp?, minFloor: Dp): Dp {
        val next = start + delta
        // An overshoot keeps start when start already exceeds the cap: start 900, delta 50, cap
        // 820 gives 900.
        val capped = if (maxCap != null && next > maxCap) maxOf(start, maxCap) else next
        return maxOf(minFloor, capped)
    }
}
