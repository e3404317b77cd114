package app.renlevo.android.model

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Polls a condition until it becomes false, then checks a second condition
 * and performs a block when both are satisfied.
 */
object ConditionPoller {
    /**
     * Polls [condition] every [delayMs] milliseconds until it returns false.
     * Then checks [secondCondition]; if true, captures [countProvider],
     * executes [block], and compares [countProvider] with the captured value.
     *
     * @return true if [block] returned true and the count increased, false otherwise
     */
    suspend fun awaitCondition(
        condition: () -> Boolean,
        secondCondition: () -> Boolean,
        countProvider: () -> Int,
        delayMs: Long = 100,
        block: suspend () -> Boolean
    ): Boolean {
        var waitCount = 0
        while (condition()) {
            waitCount++
            currentCoroutineContext().ensureActive()
            // With the default 100 ms delay, 100 polls is about 10 s. Other delayMs values scale
            // the timeout. The limit is checked before delaying, so only 99 delays run.
            if (waitCount >= 100) return false // 10s timeout, allow cancellation
            delay(delayMs)
        }
        if (!secondCondition()) return false

        // The count is taken after both conditions, just before block, so only changes made during
        // block count as an increase.
        val beforeCount = countProvider()
        // If block returns false, && skips the second countProvider call.
        return block() && countProvider() > beforeCount
    }
}
