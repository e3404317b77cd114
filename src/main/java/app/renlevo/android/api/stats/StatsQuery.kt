package app.renlevo.android.api.stats

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The stats of one filter at a time, loaded through [load] and kept per filter: [refresh] shows a
 * filter's (loading them when none are kept), [invalidate] drops a filter's and loads them anew
 * while it is shown, [reload] loads the shown filter's anew.
 */
class StatsQuery<F : Any, T : Any>(private val load: suspend (F) -> T, initial: F) {
    private val kept = ConcurrentHashMap<F, T>()
    @Volatile private var shown: F = initial
    private val _result = MutableStateFlow<T?>(null)
    val result: StateFlow<T?> = _result.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    suspend fun refresh(filter: F) {
        shown = filter
        kept[filter]?.let { _result.value = it; _error.value = null; return }
        fetch(filter)
    }

    suspend fun invalidate(filter: F) {
        kept.remove(filter)
        if (filter == shown) fetch(filter)
    }

    suspend fun reload() = invalidate(shown)

    private suspend fun fetch(filter: F) {
        _loading.value = true
        _error.value = null
        try {
            val value = load(filter)
            kept[filter] = value
            if (filter == shown) _result.value = value
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (filter == shown) _error.value = e.message ?: "The stats could not be loaded."
        } finally {
            _loading.value = false
        }
    }
}
