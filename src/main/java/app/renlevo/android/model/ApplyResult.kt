package app.renlevo.android.model

/** The outcome of importing shared settings: applied, invalid, or held for review. */
sealed interface ApplyResult {
    /**
     * The three outcomes are mutually exclusive. Only Review carries the review itself.
     */
    data class Applied(val count: Int) : ApplyResult
    data class Invalid(val error: SettingsLinkError) : ApplyResult
    data class Review(val review: SharedSettingsReview) : ApplyResult
}
