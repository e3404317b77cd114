package app.renlevo.desktop.tui

/**
 * The browser/sidebar split: the browser on the left, and when there is room an Up Next panel on
 * the right with an optional Lyrics panel stacked below it.
 */
data class PaneLayout(
    val browser: Rect,
    val upNext: Rect?,
    val lyrics: Rect?,
) {
    /** Which sidebar tabs exist right now. */
    val tabs: List<PaneTab> =
        buildList {
            add(PaneTab.BROWSER)
            if (upNext != null) add(PaneTab.UP_NEXT)
            if (lyrics != null) add(PaneTab.LYRICS)
        }

    fun cycleTab(
        tab: PaneTab,
        delta: Int,
    ): PaneTab {
        // With only the browser present, any tab maps to BROWSER.
        if (tabs.size <= 1) return PaneTab.BROWSER
        val idx = tabs.indexOf(tab)
        // A tab whose panel has closed cycles as if from the first tab.
        val from = if (idx >= 0) idx else 0
        // Adding tabs.size keeps the index non-negative for delta down to -size. For example, with
        // two tabs, 0 plus -1 gives 1.
        return tabs[(from + delta + tabs.size) % tabs.size]
    }

    companion object {
        /** Configured sidebar width, kept within 24..52 columns when set. */
        var sidebarWidth: Int = 46
            set(value) {
                // Values outside 24..52 are clamped, never rejected.
                field = value.coerceIn(24, 52)
            }

        /** Lyrics panel height under Up Next: two fifths of [height], at least 9, at most half. */
        fun lyricsHeight(height: Int): Int = (height * 2 / 5).coerceAtLeast(9).coerceAtMost(height / 2)

        /** Sidebar width in expanded mode: half the screen, at least 24 columns. */
        fun rightPanelWidth(screenWidth: Int): Int = (screenWidth / 2).coerceAtLeast(24)

        /** Lyrics panel height in expanded mode: half of [height]. */
        fun splitHeight(height: Int): Int = height / 2

        fun layout(
            width: Int,
            areaY: Int,
            areaHeight: Int,
            upNextShown: Boolean,
            lyricsShown: Boolean,
            sidebarExpanded: Boolean,
        ): PaneLayout {
            val full = Rect(0, areaY, width, areaHeight)
            // The sidebar needs width of at least 90 and area height of at least 6. Otherwise the
            // browser takes the whole area.
            if ((upNextShown || sidebarExpanded) && width >= 90 && areaHeight >= 6) {
                val browserWidth =
                    width - (if (sidebarExpanded) rightPanelWidth(width) else sidebarWidth.coerceAtMost(width / 2))
                // One column separates the browser from the sidebar.
                val sidebarX = browserWidth + 1
                val sidebarW = width - sidebarX
                val lyricsRows =
                    if (sidebarExpanded && areaHeight >= 14) {
                        splitHeight(areaHeight)
                    } else if (lyricsShown && areaHeight >= 14) {
                        // At area height 30 this is 12 rows. At 14 the half cap of 7 overrides the
                        // minimum of 9.
                        lyricsHeight(areaHeight)
                    } else {
                        0
                    }
                // Up Next and Lyrics together always fill exactly areaHeight.
                val upNextHeight = areaHeight - lyricsRows
                return PaneLayout(
                    Rect(0, areaY, browserWidth, areaHeight),
                    Rect(sidebarX, areaY, sidebarW, upNextHeight),
                    if (lyricsRows > 0) Rect(sidebarX, areaY + upNextHeight, sidebarW, lyricsRows) else null,
                )
            }
            return PaneLayout(full, null, null)
        }
    }
}
