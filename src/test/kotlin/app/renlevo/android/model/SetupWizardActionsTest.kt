package app.renlevo.android.model

import kotlin.test.Test
import kotlin.test.assertEquals

class SetupWizardActionsTest {
    @Test
    fun aSetupSkippedForNowComesBackOnceAtTheTerminalClientsNextStart() {
        val skipped = SetupWizardActions.markSkippedInLaunch(SetupWizardKeys(completed = true), "first launch")
        // The launch that skipped it keeps it waiting; the next opens it and clears the mark, so the one after does not.
        assertEquals(false to skipped, SetupWizardActions.resolveSkip(skipped, "first launch"))
        val (opens, afterNext) = SetupWizardActions.resolveSkip(skipped, "second launch")
        assertEquals(true to false, opens to afterNext.pending)
        assertEquals(false, SetupWizardActions.resolveSkip(afterNext, "third launch").first)
    }
}
