package app.renlevo.android.model

/**
 * Which way the queue moved across an index change; NONE when either id is
 * missing or both ids match.
 */
object DirectionResolver {

    enum class SwipeDirection { NEXT, PREVIOUS, NONE }

    fun resolveDirection(
        previousIndex: Int,
        previousId: String?,
        currentIndex: Int,
        currentId: String?,
    ): SwipeDirection = when {
        // An empty id counts as missing.
        currentId.isNullOrEmpty() || previousId.isNullOrEmpty() -> SwipeDirection.NONE
        previousId == currentId -> SwipeDirection.NONE
        // Equal indices with different ids fall through to NEXT.
        currentIndex > previousIndex -> SwipeDirection.NEXT
        currentIndex < previousIndex -> SwipeDirection.PREVIOUS
        else -> SwipeDirection.NEXT
    }
}
