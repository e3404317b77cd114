/*
 * Keeps an atomic process-wide count and tells SessionTracker after each increment.
 */
package app.renlevo.android.model

import java.util.concurrent.atomic.AtomicLong

object ChangeCounter {
    private val counter = AtomicLong(0)

    fun getCount(): Long = counter.get()

    fun increment() {
        counter.incrementAndGet()
        SessionTracker.onCountChanged()
    }
}
