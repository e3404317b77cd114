/*
 * Projects each settings value to a pair of the show-play-count flag and the play-count source, in
 * that order.
 */
package app.renlevo.desktop

import app.renlevo.android.model.MyPlayCountSource
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MyPlayCountSettingsFlow(
    private val flow: Flow<DesktopSettings>,
) : Flow<Pair<Boolean, MyPlayCountSource>> {
    /**
     * Nothing is deduplicated here, so a settings change that leaves both fields equal still emits
     * the same pair again.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, MyPlayCountSource>>) {
        flow.collect { settings ->
            collector.emit(settings.showMyPlayCount to settings.myPlayCountSource)
        }
    }
}
