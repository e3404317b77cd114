/*
 * For each login triple, resets the session manager and evicts all pooled OkHttp connections; the
 * triple's values themselves are unused.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class SessionResetCollector(
    private val controller: AppController,
) : FlowCollector<Triple<String?, String?, String?>> {
    override suspend fun emit(value: Triple<String?, String?, String?>) {
        controller.sessionManager.reset()
        controller.okHttpClient.connectionPool.evictAll()
    }
}
