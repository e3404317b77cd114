package app.renlevo.android.api

/** Server identity reported by a ping. */
data class PingResult(val serverType: String?, val serverVersion: String?, val openSubsonic: Boolean)
