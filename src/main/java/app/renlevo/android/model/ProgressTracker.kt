package app.renlevo.android.model

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Progress of a batch of work.
 *
 * Travels as a coroutine context element, so every coroutine running with it reports into
 * the same counter without passing it along as a parameter.
 */
class ProgressTracker : AbstractCoroutineContextElement(Key) {
  data class Count(val done: Int = 0, val total: Int = 0) {
    /**
     * Null until some total is known; capped at 1 because done may outrun total, e.g. 5 of 4 gives
     * 1.
     */
    fun fraction(): Float? = if (total > 0) (done.toFloat() / total).coerceAtMost(1f) else null
  }

  private val state = MutableStateFlow(Count())
  val progress: StateFlow<Count> = state.asStateFlow()

  /**
   * The update is atomic, so coroutines that share this element never lose counts.
   */
  fun addTotal(n: Int) = state.update { it.copy(total = it.total + n) }
  fun markDone() = state.update { it.copy(done = it.done + 1) }

  companion object Key : CoroutineContext.Key<ProgressTracker>
}
