package app.renlevo.android.api.enrich

/**
 * A [MoodContext] paired with the [windows] that define its membership.
 */
data class MoodContextDefinition(
    val context: MoodContext,
    val windows: List<MoodContextWindow>,
)
