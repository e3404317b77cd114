/*
 * A suspend action that either invalidates or refreshes the stats query for one time range, chosen
 * by the enabled flag.
 */
package app.renlevo.desktop

import app.renlevo.android.api.stats.StatsQuery
import app.renlevo.desktop.data.ListeningStats
import app.renlevo.desktop.scenes.TimeRange
import kotlinx.coroutines.CoroutineScope

class StatsRefreshAction(
    private val enabled: Boolean,
    private val stats: StatsQuery<TimeRange, ListeningStats>,
    private val filter: TimeRange,
) : suspend (CoroutineScope) -> Unit {
    /**
     * True invalidates the range, and false refreshes it.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit = if (enabled) stats.invalidate(filter) else stats.refresh(filter)
}
