package app.renlevo.android.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton holding an active flag and a counter that goes up each time the
 * tracker is dismissed.
 */
class SetupWizardTracker private constructor() {

    private val active = MutableStateFlow(false)
    val activeFlow = active.asStateFlow()

    private val count = MutableStateFlow(0)
    val countFlow = count.asStateFlow()

    fun activate() { active.value = true }
    fun deactivate() { active.value = false }
    /**
     * Unlike deactivate, this also increments the counter, so countFlow collectors see each
     * dismissal even when active was already false.
     */
    fun dismiss() {
        active.value = false
        count.value += 1
    }

    companion object {
        /**
         * Created eagerly with the companion, so every caller of getInstance shares these two
         * flows.
         */
        private val instance = SetupWizardTracker()
        fun getInstance(): SetupWizardTracker = instance
    }
}
