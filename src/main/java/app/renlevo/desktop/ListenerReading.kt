package app.renlevo.desktop

import app.renlevo.android.model.EnrichmentService
import app.renlevo.android.model.MyPlayCountSource

/** A play count with its source, plus the user's own play count, its source and whether it is still pending. */
data class ListenerReading(
    val count: Long?,
    val source: EnrichmentService,
    val userPlays: Long?,
    val userPlaysSource: MyPlayCountSource,
    val userPlaysPending: Boolean,
) {
    /**
     * A pending user count alone keeps the reading non-empty, so it still shows while it loads.
     */
    val isEmpty: Boolean get() = count == null && userPlays == null && !userPlaysPending
}
