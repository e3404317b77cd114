/*
 * Turns scrobbling off when a false value arrives, but only while the controller has no pending
 * auth.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

private class AuthChangedCollector(
    private val controller: AppController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value && controller.pendingAuth.value == null) {
            controller.scrobbleEnabled.value = false
        }
    }
}
