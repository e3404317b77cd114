package app.renlevo.android.model

object SetupWizardActions {

    /**
     * Pending and skippedInLaunch are left unchanged.
     */
    fun markCompleted(state: SetupWizardKeys): SetupWizardKeys = state.copy(completed = true)

    fun markSkippedInLaunch(state: SetupWizardKeys, token: String?): SetupWizardKeys =
        state.copy(pending = true, completed = false, skippedInLaunch = token)

    fun runStep(state: SetupWizardKeys, tracker: SetupWizardTracker = SetupWizardTracker.getInstance()): SetupWizardKeys {
        tracker.activate()
        return state
    }

    /**
     * Clears a pending, not yet completed wizard unless [token] is the launch it
     * was skipped in. Returns whether the state changed, and the resulting state.
     */
    fun resolveSkip(state: SetupWizardKeys, token: String?): Pair<Boolean, SetupWizardKeys> {
        // A null token never matches. A matching token keeps the state even while pending, so the
        // skipping launch still sees it pending.
        if (token != null && state.skippedInLaunch == token) return false to state
        if (state.pending && !state.completed) {
            return true to state.copy(pending = false)
        }
        return false to state
    }
}
