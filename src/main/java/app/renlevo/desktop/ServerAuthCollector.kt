/*
 * Ignores the pair's contents and calls LyricFlagSync.instance.refresh on every emission,
 * including pairs where both values are null.
 */
package app.renlevo.desktop

import app.renlevo.android.api.LyricFlagSync
import kotlinx.coroutines.flow.FlowCollector

internal object ServerAuthCollector : FlowCollector<Pair<String?, String?>> {
    override suspend fun emit(value: Pair<String?, String?>) {
        LyricFlagSync.instance.refresh()
    }
}
