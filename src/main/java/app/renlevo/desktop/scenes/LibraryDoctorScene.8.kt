/*
 * Connects a desktop cover lookup to the library doctor's shared planner: a found cover is planned
 * against the checker's snapshot, and the plan is either turned into a reason text or queued on
 * the controller, after which the finding is marked fixed and its lookup entry cleared.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorPlanner
import app.renlevo.android.model.librarydoctor.LibraryDoctorSkipReason
import app.renlevo.android.model.librarydoctor.LibraryDoctorVerdict
import app.renlevo.android.model.librarydoctor.planFix
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.CoverLookup
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorFix
import app.renlevo.desktop.librarydoctor.MacWordingFilter

/**
 * Looks up a cover for [finding] and, when one is found and the resulting plan is fixable,
 * queues the fix. Returns the reason text when the plan is report-only, otherwise null.
 */
private suspend fun applyLookedUpCover(
    controller: LibraryDoctorController,
    finding: LibraryDoctorFinding,
    checked: LibraryDoctorChecker.Checked,
): String? {
    // Any result other than Found returns null at once without planning or queueing, which is the
    // same value returned after a successful enqueue.
    val found = controller.coverLookup.lookup(finding, checked.files) as? CoverLookup.Result.Found
        ?: return null
    val plan = LibraryDoctorPlanner.planFix(
        finding,
        checked.tracks,
        checked.files,
        checked.disk,
        found.cover,
        checked.options,
    )
    // Copying status to a local val lets the is-check smart-cast it, so status.reason can be read.
    val status = plan.status
    if (status is LibraryDoctorFixPlan.FixStatus.ReportOnly) {
        return DoctorMessages.noFixReason(status.reason)
    }
    // The queued fix is built from the plan plus the checked library and session, and is keyed by
    // the finding's check and the finding itself.
    controller.fixQueue.enqueue(LibraryDoctorFix.from(plan, checked.library, checked.session), finding.check, finding)
    controller.findings.markFixed(finding)
    controller.coverLookup.clear(finding)
    return null
}
