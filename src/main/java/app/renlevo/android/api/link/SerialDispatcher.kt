/*
 * Provides one shared dispatcher that runs coroutines one at a time on the default pool.
 */
package app.renlevo.android.api.link

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object SerialDispatcher {
    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
}
