package app.renlevo.android.api.enrich

/** Per-recording popularity. */
data class ListenBrainzRecordingPopularity(val totalListenCount: Long, val totalUserCount: Long)
