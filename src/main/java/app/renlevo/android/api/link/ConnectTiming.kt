/*
 * Holds the ping interval and idle timeout in milliseconds; DEFAULT uses 5 and 15 seconds.
 */
package app.renlevo.android.api.link

data class ConnectTiming(
    val pingIntervalMs: Long = 5_000L,
    val idleTimeoutMs: Long = 15_000L,
) {
    companion object {
        val DEFAULT = ConnectTiming()

        fun defaultTiming(): ConnectTiming = DEFAULT
    }
}
