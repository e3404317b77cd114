package app.renlevo.android.model

/**
 * Decides, for each scroll event, whether it goes to the pager ([GestureTarget.PAGE]), to [GestureTarget.Q],
 * or is swallowed.
 *
 * A gesture's target is chosen on its *Began* event, and its *Changed* and *Ended* events follow that choice.
 * Momentum events arriving while the current target is [GestureTarget.Q] are swallowed.
 * [GestureTarget.Q] is only chosen when both flags allow it and the position has moved at least 0.5 past the
 * last position recorded for a pager event.
 */
class GestureResolver {
  enum class GestureTarget { Q, PAGE, SWALLOW }

  enum class ScrollPhase { WHEEL, BEGAN, CHANGED, ENDED, MOMENTUM, OTHER }

  private var pendingTarget: GestureTarget? = null
  /**
   * This is set only when an event goes to the pager. Q events leave it unchanged, so the
   * threshold is measured from the last pager position.
   */
  private var lastPosition: Double? = null

  fun resolve(phase: ScrollPhase, swipeToNavigate: Boolean, canPage: Boolean, position: Double): GestureTarget {
    val target = when (phase) {
      ScrollPhase.OTHER -> GestureTarget.PAGE
      ScrollPhase.MOMENTUM -> {
        if (pendingTarget == GestureTarget.Q) {
          GestureTarget.SWALLOW
        } else {
          lastPosition = position
          GestureTarget.PAGE
        }
      }
      ScrollPhase.BEGAN -> {
        val t = if (canPage && swipeToNavigate && exceedsThreshold(position)) GestureTarget.Q else GestureTarget.PAGE
        pendingTarget = t
        if (t == GestureTarget.PAGE) lastPosition = position
        t
      }
      ScrollPhase.CHANGED, ScrollPhase.ENDED -> {
        val t = pendingTarget ?: GestureTarget.PAGE
        if (t == GestureTarget.PAGE) lastPosition = position
        t
      }
      ScrollPhase.WHEEL -> {
        // A wheel event ends any pending gesture, so later momentum is not swallowed as Q.
        pendingTarget = null
        if (canPage && swipeToNavigate && exceedsThreshold(position)) {
          GestureTarget.Q
        } else {
          lastPosition = position
          GestureTarget.PAGE
        }
      }
    }
    return target
  }

  private fun exceedsThreshold(position: Double): Boolean {
    // With no pager position yet, the first allowed event goes to Q.
    val last = lastPosition ?: return true
    // Only forward movement counts. From 2.0, a position of 2.5 qualifies, but 2.4 does not.
    return position - last >= 0.5
  }

  companion object
}
