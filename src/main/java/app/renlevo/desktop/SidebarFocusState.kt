package app.renlevo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

// State for [SidebarFocusHandOver].
class SidebarFocusState {
    /** Exposed so the caller can `Modifier.focusRequester(it)`. */
    val focusRequester: FocusRequester = FocusRequester()

    /** Exposed so the caller can `Modifier.onFocusChanged { ... }`. */
    var focused by mutableStateOf(false)
}
