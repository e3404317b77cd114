/*
 * Remembers the latest value and coroutine job for each key, so callers can skip duplicate work
 * while a matching job is still active. Access is synchronized.
 */
package app.renlevo.desktop

import kotlinx.coroutines.Job

class JobRegistry<K : Any> {
    private val pending = HashMap<K, Pair<Any, Job>>()

    @Synchronized
    fun hasActiveJob(key: K, value: Any): Boolean {
        val entry = pending[key] ?: return false
        return entry.first == value && entry.second.isActive
    }

    @Synchronized
    fun putJob(key: K, value: Any, job: Job) {
        pending[key] = value to job
    }
}
