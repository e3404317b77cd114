package app.renlevo.android.model

import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide tally of recorded plays, held in an [AtomicLong] so it can be bumped from several
 * threads at once.
 */
object PlayCounter {
    private val counterValue = AtomicLong()
    val counter: Long get() = counterValue.get()
    /**
     * There is no reset; past Long.MAX_VALUE, incrementAndGet wraps to Long.MIN_VALUE.
     */
    fun increment() {
        counterValue.incrementAndGet()
    }
}
