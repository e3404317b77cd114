/*
 * Keeps smart-playlist scan results in a process-wide map for ten minutes, and every public method
 * is synchronized on the object. get and put purge expired entries before touching the map. put
 * then rearms a daemon timer task to purge again just after the newest entry would expire.
 */
package app.renlevo.desktop.scenes

import java.util.Timer
import java.util.TimerTask

internal object ScanCache {
    private val entries = HashMap<String, Entry>()

    @Synchronized
    fun get(key: String, now: Long = System.currentTimeMillis()): SmartPlaylistScan? {
        evictExpired(now)
        return entries[key]?.scan
    }

    @Synchronized
    fun put(key: String, scan: SmartPlaylistScan, now: Long = System.currentTimeMillis()) {
        evictExpired(now)
        entries[key] = Entry(scan = scan, atMs = now)
        scheduleRelease()
    }

    @Synchronized
    fun evictExpired(now: Long = System.currentTimeMillis()) {
        entries.entries.removeAll { (_, entry) ->
            now - entry.atMs >= 600_000L
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    private data class Entry(val scan: SmartPlaylistScan, val atMs: Long)

    // 10分の保持期限を過ぎたエントリを確実に解放するための、わずかに遅らせたタイマー。
    // 次の `get`/`put` を待たずに、期限切れのスキャン結果を参照し続けない。
    private val timer: Timer by lazy {
        Timer("smart-playlist-walk-release", /* isDaemon = */ true)
    }
    private var releaseTask: TimerTask? = null

    private fun scheduleRelease() {
        // Cancelling leaves one pending task. Entries stored earlier are older, so they have also
        // expired when it fires.
        releaseTask?.cancel()
        val task = object : TimerTask() {
            override fun run() {
                evictExpired()
            }
        }
        timer.schedule(task, 601_000L)
        releaseTask = task
    }
}
