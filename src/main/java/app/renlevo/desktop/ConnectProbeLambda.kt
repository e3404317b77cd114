/*
 * Adapts the controller's probe into a suspend function value, passing payload, username and
 * millisecond timeout straight through and returning its result.
 */
package app.renlevo.desktop

import app.renlevo.android.model.json.SendToPayload

internal class ConnectProbeLambda(private val appController: AppController) :
    suspend (SendToPayload, String, Long) -> Boolean {
    override suspend fun invoke(ep: SendToPayload, username: String, timeoutMs: Long): Boolean =
        appController.probe(ep, username, timeoutMs)
}
