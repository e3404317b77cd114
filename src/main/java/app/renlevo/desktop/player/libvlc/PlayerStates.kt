package app.renlevo.desktop.player.libvlc

/**
 * Classifies player state codes: 1 to 4 count as active, 1 to 3 as busy, and any other code is
 * neither.
 */
object PlayerStates {
    fun isActiveState(state: Int): Boolean = when (state) {
        4, 3, 2, 1 -> true
        else -> false
    }

    fun isBusyState(state: Int): Boolean = when (state) {
        3, 2, 1 -> true
        else -> false
    }
}
