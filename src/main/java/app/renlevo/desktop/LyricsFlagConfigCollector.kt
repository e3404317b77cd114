/*
 * Hands each server config, null included, to the shared lyrics flag binder along with the
 * controller's flag store to apply.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.librarydoctor.LyricsFlagBinder
import kotlinx.coroutines.flow.FlowCollector

internal class LyricsFlagConfigCollector(private val appController: AppController) : FlowCollector<ServerConfig?> {
    override suspend fun emit(value: ServerConfig?) {
        LyricsFlagBinder.shared.applyServerConfig(value, appController.flagStore)
    }
}
