/*
 * A suspend action that reloads the given stats query. Unlike StatsRefreshAction, it takes no time
 * range or flag.
 */
package app.renlevo.desktop

import app.renlevo.android.api.stats.StatsQuery
import app.renlevo.desktop.data.ListeningStats
import app.renlevo.desktop.scenes.TimeRange
import kotlinx.coroutines.CoroutineScope

class RefreshStatsAction(
    private val stats: StatsQuery<TimeRange, ListeningStats>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = stats.reload()
}
