/*
 * Looks up a value for the key through the client, then hands it, together with target, to the
 * controller's updateTitle.
 */
package app.renlevo.desktop.player

import app.renlevo.android.api.ClientProvider

internal class ValueApplier(
    private val client: ClientProvider,
    private val key: String,
    private val controller: PlayerController,
    private val target: String,
) {
    suspend fun runSuspend() {
        val value = client.lookup(key)
        controller.updateTitle(target, value)
    }
}
