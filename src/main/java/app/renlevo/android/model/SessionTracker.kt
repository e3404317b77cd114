package app.renlevo.android.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Publishes [ChangeCounter]'s count each time it is raised, for views that reload starred albums and artists. */
object SessionTracker {
    private val count = MutableStateFlow(0L)
    val countFlow: StateFlow<Long> = count.asStateFlow()

    fun onCountChanged() {
        count.value = ChangeCounter.getCount()
    }
}
