package app.renlevo.android.model

/** How a list is loaded into the queue; built by [TrackLoader.buildLoadPlan]. */
data class LoadPlan(
    val refresh: suspend () -> Boolean,
    val ordered: () -> List<Track>,
    val deliverable: Boolean,
    val isReady: () -> Boolean,
    val sourceCount: () -> Int,
)
