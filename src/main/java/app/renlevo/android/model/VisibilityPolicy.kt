package app.renlevo.android.model

/**
 * Decides how a candidate is drawn relative to the current selection.
 *
 * - SHOW: the candidate is visible, not deferred and not the selected one.
 * - SKIP: the candidate is the selected one, or it is not visible.
 * - DEFER: the candidate is visible but deferred.
 */
object VisibilityPolicy {
    enum class Visibility { SHOW, SKIP, DEFER }

    /**
     * @param candidateId  id being evaluated.
     * @param selectedId   id of the currently selected record, or null.
     * @param visible      whether [candidateId] is visible.
     * @param deferred     whether [candidateId] is deferred.
     */
    fun visibilityFor(
        candidateId: String,
        selectedId: String?,
        visible: Boolean,
        deferred: Boolean,
    ): Visibility = when {
        // This check comes first, so the selected id is SKIP even when visible or deferred. A null
        // selectedId never matches.
        selectedId == candidateId -> Visibility.SKIP
        !visible -> Visibility.SKIP
        // Only visible candidates reach this, so a hidden deferred one is SKIP.
        deferred -> Visibility.DEFER
        else -> Visibility.SHOW
    }
}
