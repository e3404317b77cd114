/*
 * Either a DuplicateTrashPlan on success or a DuplicateIssue reason on failure.
 */
package app.renlevo.android.model.librarydoctor

sealed class PlanResult {
    data class Success(val plan: DuplicateTrashPlan) : PlanResult()
    data class Failure(val reason: DuplicateIssue) : PlanResult()
}
