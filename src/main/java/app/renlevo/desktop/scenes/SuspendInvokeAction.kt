/*
 * Lets a plain callback be called as a suspending function; the scope argument goes unused.
 */
package app.renlevo.desktop.scenes

import kotlinx.coroutines.CoroutineScope

private class SuspendInvokeAction(private val action: () -> Unit) { suspend operator fun invoke(scope: CoroutineScope) { action() } }
