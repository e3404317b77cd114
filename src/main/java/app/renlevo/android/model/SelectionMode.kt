package app.renlevo.android.model

/** Which gesture reached a track row (see [SelectionMode.Companion.fromModifiers] for building this). */
enum class SelectionMode {
    /** A plain click. */
    PLAIN,

    /** Ctrl/Cmd-click: toggle this row in the selection. */
    TOGGLE,

    /** Shift-click: extend a contiguous range from the anchor to this row. */
    EXTEND,
    /**
     * This semicolon ends the entry list and is required because the companion object follows.
     */
    ;

    companion object {
        /** Extend wins over toggle; neither modifier means a plain gesture. */
        fun fromModifiers(toggle: Boolean, extend: Boolean): SelectionMode =
            when {
                // Checked before toggle, so shift together with ctrl gives EXTEND.
                extend -> EXTEND
                toggle -> TOGGLE
                else -> PLAIN
            }
    }
}
