package app.renlevo.android.model

object GuardChecks {

    /** True when [value] is present and not blank. */
    fun isNotBlank(value: String?): Boolean = !value.isNullOrBlank()

    /** True when [value] is not blank or [readyIfBlank] is set. */
    fun isNotBlankOr(value: String?, readyIfBlank: Boolean): Boolean =
        isNotBlank(value) || readyIfBlank

    /**
     * True when [notesShowing] or [forceUpdate] is set. Otherwise, when
     * [required] holds and [downloadUrl] is not blank (or [permitEmptyNotes]
     * is set), the negation of [permitEmptyUrl]; else false.
     */
    fun shouldSkipUpdate(
        forceUpdate: Boolean,
        required: Boolean,
        downloadUrl: String?,
        permitEmptyUrl: Boolean,
        notesShowing: Boolean,
        permitEmptyNotes: Boolean,
    ): Boolean {
        // Either flag alone skips, whatever the other inputs are.
        if (notesShowing) return true
        if (forceUpdate) return true
        // A blank url still passes when permitEmptyNotes is set. The result is then
        // !permitEmptyUrl: required, url "x" and permitEmptyUrl false give true.
        return if (required && isNotBlankOr(downloadUrl, permitEmptyNotes)) !permitEmptyUrl else false
    }

    /** True when any input is true. */
    fun anyTrue(first: Boolean, second: Boolean, third: Boolean, fourth: Boolean): Boolean =
        first || second || third || fourth
}
