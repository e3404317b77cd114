/*
 * Decides whether an error means a server feature is unsupported, and remembers per marker object
 * that such an error occurred. Markers are held weakly, so an entry disappears once its marker is
 * garbage-collected; every instance method locks the tracker.
 */
package app.renlevo.android.api

import java.util.Collections
import java.util.WeakHashMap

class UnsupportedFeatureTracker {
    companion object {
        val instance = UnsupportedFeatureTracker()

        private val unsupportedMarkers: List<String> = listOf(
            "not implemented",
            "not supported",
            "unsupported",
            "disabled",
            "not enabled",
        )

        /**
         * Code 0 falls back to message matching: "Search Not Supported" lowercases to contain "not
         * supported", so it returns true; any other nonzero code except 50 returns false.
         */
        fun isUnsupported(e: Throwable): Boolean = when (e) {
            is ApiErrors.HttpStatusException -> e.code == 501 || e.code == 405
            is ApiErrors.ServerErrorException ->
                if (e.code == 50) true
                else if (e.code != 0) false
                else unsupportedMarkers.any { e.serverMessage.lowercase().contains(it) }
            else -> false
        }
    }

    private val markers = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    @Synchronized
    fun isUnreported(marker: Any): Boolean = markers.contains(marker).not()

    @Synchronized
    fun recordUnsupported(e: Throwable, marker: Any) {
        if (isUnsupported(e)) markers.add(marker)
    }

    @Synchronized
    fun forget(marker: Any) {
        markers.remove(marker)
    }
}
