package app.renlevo.desktop.cast

import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.model.dlna.ConnectionStatus

object ConnectionState {
    /**
     * Compose state, so composables that call formatStatus recompose when setActive flips it.
     */
    private val active = mutableStateOf(false)

    fun setActive(value: Boolean) { active.value = value }

    /** Label for [s] from the shared mapper, given the current active flag. */
    fun formatStatus(s: String): String =
        ConnectionStatus.statusLabel(s, active.value)
}
