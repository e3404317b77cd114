package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Applies the pending change; only when it succeeds is the dialog hidden and the view model told.
internal fun dismissFlagAction(
    vm: DesktopViewModel,
    dialogVisible: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    if (vm.applyPendingChange()) {
        // The dialog is hidden before the view model hears that the change was applied.
        dialogVisible.value = false
        vm.onPendingChangeApplied()
    }
}
