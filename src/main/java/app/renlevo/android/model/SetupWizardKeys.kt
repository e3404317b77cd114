package app.renlevo.android.model

/**
 * Persisted state of the first-run setup wizard.
 */
data class SetupWizardKeys(
    val pending: Boolean = false,
    val completed: Boolean = false,
    /** Token of the launch in which the wizard was skipped. */
    val skippedInLaunch: String? = null,
)
