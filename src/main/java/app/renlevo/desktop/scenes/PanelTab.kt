package app.renlevo.desktop.scenes

enum class PanelTab {
    NONE, LYRICS, UP_NEXT;

    /**
     * Requesting the open tab again closes the panel.
     */
    companion object {
        /**
         * The tab to show after [requested] is chosen: [NONE] when it is already [current],
         * otherwise [requested].
         */
        fun toggle(current: PanelTab, requested: PanelTab): PanelTab =
            if (current == requested) NONE else requested
    }
}
