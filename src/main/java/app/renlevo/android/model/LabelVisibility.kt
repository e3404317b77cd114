package app.renlevo.android.model

/**
 * Which state the header label is in, decided from plain values.
 */
object LabelVisibility {

    enum class LabelMode {
        /** Nothing to count */
        HIDDEN,
        /** Passive label */
        LABEL,
        /** Tap opens all songs */
        OPEN_ALL_SONGS,
        /** Tap jumps to the albums */
        JUMP_TO_ALBUMS;

        /** Whether tapping the label does something. */
        val isOpenAction: Boolean
            get() = this == OPEN_ALL_SONGS || this == JUMP_TO_ALBUMS
    }

    /**
     * Hidden without a positive count; the open action when it is offered
     * and no filter is active; otherwise the passive label.
     */
    fun visibilityFor(
        counted: Int,
        filterActive: Boolean,
        offersOpenAction: Boolean,
    ): LabelMode = when {
        // A zero or negative count hides the label even when an open action is offered.
        counted <= 0 -> LabelMode.HIDDEN
        // An active filter downgrades to the passive label. JUMP_TO_ALBUMS comes only from
        // jumpVisibility, never from here.
        offersOpenAction && !filterActive -> LabelMode.OPEN_ALL_SONGS
        else -> LabelMode.LABEL
    }

    /** The jump for a positive count, else hidden. */
    fun jumpVisibility(demoGroups: Int): LabelMode =
        if (demoGroups > 0) LabelMode.JUMP_TO_ALBUMS else LabelMode.HIDDEN
}
