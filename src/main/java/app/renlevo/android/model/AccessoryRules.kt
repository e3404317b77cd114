package app.renlevo.android.model

/**
 * Pure accessory-invariant logic, kept separate from the config UI.
 */
object AccessoryRules {
    /**
     * Single-active-expander: true only when the candidate is enabled and neither
     * of the two other expanders is.
     */
    fun isOnlyEnabled(
        candidateEnabled: Boolean,
        otherEnabled: Boolean,
        anotherEnabled: Boolean,
    ): Boolean = candidateEnabled && !otherEnabled && !anotherEnabled

    /** Combines `!privacyOn` with [sourceSupports] through [BooleanOps]. */
    fun combineFlags(privacyOn: Boolean, sourceSupports: Boolean): Boolean =
        BooleanOps.or(!privacyOn, sourceSupports)
}
