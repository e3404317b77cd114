/*
 * Wraps coroutine delay as a suspend function value that takes a duration in milliseconds.
 */
package app.renlevo.desktop

import kotlinx.coroutines.delay

internal object DelayLambda : suspend (Long) -> Unit {

    override suspend fun invoke(millis: Long) {
                    delay(millis)
                }
}
