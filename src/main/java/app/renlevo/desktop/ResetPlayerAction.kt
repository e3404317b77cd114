/*
 * A suspend action that resets the player through the controller when invoked.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class ResetPlayerAction(
    private val controller: DesktopViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = controller.resetPlayer()
}
